/*
 * Contract for a sink that says whether it accepts a batch of a given size and saves a list,
 * reporting a count.
 */
package cn.melmera.alarmbox.impl;

import java.util.List;

public interface Storer<T>
{

    boolean canSave(int size);

    int save(List<T> list);
}
