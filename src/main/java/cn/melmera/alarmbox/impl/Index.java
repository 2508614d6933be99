/*
 * Maps a network element id to an Element holding the receiver names and strategy ids attached to
 * it. insert and clean take rows of strings in which column neSysIdIndex holds the element id and
 * the next column holds comma-separated names; they add or remove those names and the given
 * strategy id. find looks an element up by id. A read-write lock guards the map, with the write
 * lock for insert and clean and the read lock for find, while each Element's sets change under
 * that Element's own monitor.
 */
package cn.melmera.alarmbox.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 索引 Index.java
 */
public class Index 
{
	/**
	 * Column holding the element id; the names are in the column after it.
	 */
	private int neSysIdIndex = 1;
	private int neLevel = 0;
	private Map<String, Element> map = new HashMap<>(1024);
	private ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	private Lock readLock = readWriteLock.readLock();
	private Lock writeLock = readWriteLock.writeLock();

	public Index()
	{

	}
	
	public Index(int level)
	{
		this.neLevel = level;
	}

	public void clean(int id, List<String[]> list)
	{
		String[] el = null;
		Element element = null;
		writeLock.lock();
		try 
		{
			for(int i =0; i < list.size(); i++)
			{
				el = list.get(i);
				// Rows missing the id or the name are skipped; each row needs at least three
				// entries to be read here.
				if(el[neSysIdIndex] == null || el[neSysIdIndex+1] == null)
					continue;
				element = this.map.get(el[neSysIdIndex].trim());
				if(element!=null)
				{
					synchronized (element) 
					{
						// Elements stay in the map even when their name and strategy sets end up
						// empty.
						element.removeName(el[neSysIdIndex+1].trim());
						element.strategyIdSet.remove(id);
					}
				}
			}
		} 
		finally
		{
			writeLock.unlock();
		}
	}

	public boolean insert(int id, List<String[]> list)
	{
		Element element = null;
		String[] el = null;
		writeLock.lock();
		try 
		{
			for(int i = 0; i < list.size(); i++)
			{
				el = list.get(i);
				// A row shorter than three entries ends the call with false, while rows handled
				// before it stay inserted.
				if(el.length<3)return false;
				if(el[neSysIdIndex+1] == null || el[neSysIdIndex+1].trim().equals("") || el[neSysIdIndex] == null || el[neSysIdIndex].trim().equals(""))
					continue;
				String neId = el[neSysIdIndex].trim();
				element = this.map.get(neId);
				if(element == null)
				{
					element = new Element();
					this.map.put(neId, element);
				}
				synchronized (element) 
				{
					// E.g. id 7 with row {"", " NE1 ", "alice,bob"} gives element NE1 the names
					// alice and bob and strategy 7.
					element.addName(el[neSysIdIndex+1].trim());
					element.strategyIdSet.add(id);
				}
			}
		}
		finally
		{
			writeLock.unlock();
		}
		return true;
	}

	public Element find(String neSysId)
	{
		readLock.lock();
		try 
		{
			// The stored Element itself is returned, so later insert or clean calls change what
			// the caller sees.
			return this.map.get(neSysId);
		} 
		finally
		{
			readLock.unlock();
		}
	}

	public int getNeLevel()
	{
		return neLevel;
	}

	public void setLevel(int neLevel)
	{
		this.neLevel = neLevel;
	}

	public static class Element
	{
		private Set<String> nameSet = new TreeSet<>();
		Set<Integer> strategyIdSet = new TreeSet<>();
		
		public void addName(String names)
		{
			if(names == null)return;
			// Only the whole string is trimmed by callers, so "a, b" yields the names "a" and "
			// b".
			String[] array = names.split(",");
			for (int i = 0; i < array.length; i++)
			{
				this.nameSet.add(array[i]);
			}
		}

		public void removeName(String names)
		{
			if(names == null)return;
			String[] array = names.split(",");
			for (int i = 0; i < array.length; i++)
			{
				this.nameSet.remove(array[i]);
			}
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)return true;
			if (obj == null)return false;
			if (getClass() != obj.getClass())return false;
			Element other = (Element) obj;
			if (this.nameSet == null)
			{
				if (other.nameSet!= null)return false;
			}
			else if (!this.nameSet.equals(other.nameSet))return false;
			if (this.strategyIdSet == null)
			{
				if (other.strategyIdSet != null)return false;
			}
			else if (!this.strategyIdSet.equals(other.strategyIdSet))return false;
			return true;
		}

		String getNames()
		{
			// Joins the names in sorted order, each followed by a comma: {"a","b"} gives "a,b,"
			// and an empty set gives "".
			Iterator<String> itr = this.nameSet.iterator();
			StringBuilder buf = new StringBuilder();
			while(itr.hasNext())
			{
				buf.append(itr.next()).append(",");
			}
			return buf.toString();
		}

		public Iterator<Integer> strategyIdItr()
		{
			return this.strategyIdSet.iterator();
		}
	}
}
