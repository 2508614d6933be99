/*
 * Composite Storer that offers the whole list to each member, in the order they were added, and
 * stops at the first member that saves any item. A save call returns the failure count reported by
 * the last member that took the list.
 */
package cn.melmera.alarmbox.impl;

import java.util.ArrayList;
import java.util.List;

public class StorerConllection<T> implements Storer<T>
{
    private List<Storer<T>> storers = new ArrayList<Storer<T>>();

    @Override
    public boolean canSave(int size)
    {
        // Always false, so a collection placed inside another collection is never given anything
        // to save.
        return false;
    }

    @Override
    public int save(List<T> list)
    {
        Storer<T> storer = null;
        // If no member accepts the size, every item counts as failed; e.g. for 10 items, a member
        // returning 10 lets the next one try, and one returning 3 ends the loop with 3.
        int failNum = list.size();
        for (int i = 0; i < storers.size(); i++)
        {
            storer = storers.get(i);

            if (storer.canSave(list.size()))
            {
                // Each accepting member gets the full list, not only the items an earlier member
                // failed to save.
                failNum = storer.save(list);

                if (failNum < list.size())
                {
                    break;
                }
            }
        }

        return failNum;
    }

    public void addStorer(Storer<T> storer)
    {
        storers.add(storer);
    }
}
