/*
 * Lets a component be given its Server while the startup chain is built.
 */
package cn.melmera.alarmbox;

/**
 * 实现此接口便于在构造启动链时设置server
 */
public interface Serverable
{
	void setServer(Server server);
}
