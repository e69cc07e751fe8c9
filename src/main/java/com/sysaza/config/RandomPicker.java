/*
 * Picks an item from a list, preferring ones not used recently, with an optional pinned current
 * item that is returned until it is used. Callers report picks through markUsed, which fills the
 * recent set and starts a time window on the first use. next reads that set to narrow the
 * candidates but records nothing itself.
 */
package com.sysaza.config;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;

public class RandomPicker<T> {

    private HashSet<T> recent;
    private int recentLimit;
    private long recentWindowMillis;
    private Date pickStartTime;

    private T current; //previous
    private ArrayList<T> items;

    public RandomPicker(ArrayList<T> items, T current, long recentWindowInMillis, int recentQueueLimit) {
        this.items = items;
        this.current = current;
        recentWindowMillis = recentWindowInMillis;
        recentLimit = recentQueueLimit;
        recent =  new HashSet<>();

        // A current item absent from the list is dropped here, so next will not return it.
        if (this.current != null && (this.items == null || !this.items.contains(this.current))) {
            //not in the list
            this.current = null;
        }
    }

    public void markUsed(T item) {
        if (item == null) {
            return;
        }

        if (current != null && current.equals(item)) {
            //reset
            current = null;
        }

        if (items != null && items.contains(item)) {
            recent.add(item);
        }

        //init on first usage
        if (pickStartTime == null) {
            pickStartTime = new Date();
        }
    }

    public ArrayList<T> getItems() {
        return items;
    }

    public T next(boolean random) {
        if (items == null || items.size() == 0) {
            return null;
        }

        if (current != null) {
            return current;
        }

        ArrayList<T> candidates = items;

        // With items [A, B, C] and limit 5, recent {A} yields [B, C]; once recent holds all three
        // it is still under the limit, so all items become candidates again. With limit 2, recent
        // {A, B} inside the window restricts picks to A or B. After the window, the set and the
        // timer reset and all items are used.
        if (recent.size() > 0) {
            if (recent.size() >= recentLimit) {
                if (pickStartTime != null &&
                        (new Date().getTime() - pickStartTime.getTime()) < recentWindowMillis) {
                    //full pass not completed
                    candidates = new ArrayList<>(recent);

                } else {
                    //reset
                    recent.clear();
                    pickStartTime = null;
                }
            } else {
                //at least one iteration didn't complete
                if (candidates.size() > recent.size()) {
                    //remove all recently played from a copy of the "full" set
                    candidates = new ArrayList<>(candidates);
                    candidates.removeAll(recent);
                }
            }
        }

        int idx = 0;
        if (random) {
            idx = new Random().nextInt(candidates.size());
        }

        return candidates.get(idx);
    }

    public void setCurrent(T current) {
        if (current == null) {
            return;
        }

        this.current = current;

        recent.remove(current);
    }
}
