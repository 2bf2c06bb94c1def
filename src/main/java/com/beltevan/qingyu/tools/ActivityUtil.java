/*
 * Static helpers that swap, show, hide and remove platform fragments in an activity's container,
 * each through one FragmentTransaction, and that clear the back stack on demand. Animation
 * arguments use -1 as unset: the fullest complete set of resource ids is applied, otherwise a
 * default open or close transition. Each fragment is tagged with its class name and pushed on the
 * back stack under that name. Every transaction is committed asynchronously with commit().
 */
package com.beltevan.qingyu.tools;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.app.FragmentActivity;

public class ActivityUtil {
    /**
     * A null activity or fragment makes this a silent no-op. The replace removes every fragment
     * already added to containerViewId and then adds this one.
     */
    public static void replaceFragment_open(Activity pActivity,
            int containerViewId, Fragment fragment, Boolean addToBackStack,
            int enter, int exit, int popEnter, int popExit) {
        if (pActivity == null || fragment == null) {
            return;
        }

        FragmentTransaction transaction = pActivity.getFragmentManager().beginTransaction();
        // Example: enter and exit set with popEnter = -1 fall to the two-argument overload, so
        // popping the back stack plays no custom animation.
        if (enter != -1 && exit != -1 && popEnter != -1 && popExit != -1) {
            transaction.setCustomAnimations(enter, exit, popEnter,
                    popExit);
        } else if (enter != -1 && exit != -1) {
            transaction.setCustomAnimations(enter, exit);
        } else {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }
        // The class-name tag lets findFragmentByTag find the fragment later; two instances of the
        // same class share one tag.
        transaction.replace(containerViewId, fragment,
                fragment.getClass().getName());
        // Unboxing means a null addToBackStack throws NullPointerException before commit, so
        // nothing is applied.
        if (addToBackStack) {
            transaction.addToBackStack(fragment.getClass().getName());
        }
        transaction.commit();
    }
    
    /**
     * Uses the platform fragment manager of the FragmentActivity, matching the
     * android.app.Fragment arguments; a null current_fragment means nothing is removed or hidden.
     */
    public static void replaceFragment_open2(FragmentActivity pActivity,
    		int containerViewId, Fragment current_fragment,Fragment new_fragment, Boolean addToBackStack,
    		int enter, int exit, int popEnter, int popExit) {
    	if (pActivity == null || new_fragment == null) {
    		return;
    	}
    	
    	FragmentTransaction transaction = pActivity.getFragmentManager().beginTransaction();
    	if (enter != -1 && exit != -1 && popEnter != -1 && popExit != -1) {
    		transaction.setCustomAnimations(enter, exit, popEnter,
    				popExit);
    	} else if (enter != -1 && exit != -1) {
    		transaction.setCustomAnimations(enter, exit);
    	} else {
    		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    	}
    	
    	// A fragment not added yet is added and current_fragment removed.
    	// An added one is shown while current is hidden, so both instances keep their state.
    	if(!new_fragment.isAdded()){
    			transaction.add(containerViewId, new_fragment,new_fragment.getClass().getName());
    			if(current_fragment!=null){
    				transaction.remove(current_fragment);
    			}
    	}else{
    		if(current_fragment!=null){
    			transaction.hide(current_fragment);
    		}
    		transaction.show(new_fragment);
    	}
    	
    	if (addToBackStack) {
    		// Pressing back reverses the whole transaction, which re-adds or re-shows
    		// current_fragment.
    		transaction.addToBackStack(new_fragment.getClass().getName());
    	}
    	transaction.commit();
    }

    /**
     * Convenience form with no custom animations, so the default open transition is used;
     * exceptions, such as commit failing after the activity's state is saved, are printed, not
     * thrown.
     */
    public static void replaceFragment_open(Activity pActivity,
            int containerViewId, Fragment fragment, Boolean addToBackStack) {
        try {
            replaceFragment_open(pActivity, containerViewId, fragment,
                    addToBackStack, -1, -1, -1, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    /**
     * Same wrapper for replaceFragment_open2: state-keeping add or show switching with the open
     * transition, and exceptions printed.
     */
    public static void replaceFragment_open(FragmentActivity pActivity,
    		int containerViewId,Fragment current_fragment, Fragment fragment, Boolean addToBackStack) {
    	try {
    		replaceFragment_open2(pActivity, containerViewId, current_fragment ,fragment,
    				addToBackStack, -1, -1, -1, -1);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    }

    /**
     * Returns false only when the activity or fragment is null; true means the removal was
     * committed for asynchronous execution, not that it has already run.
     */
    public static boolean removeFragment(Activity pActivity, Fragment fragment,
            int enter, int exit, int popEnter, int popExit) {
        boolean result = false;
        if (pActivity == null || fragment == null) {
            return result;
        }

        FragmentTransaction transaction = pActivity.getFragmentManager().beginTransaction();
        if (enter != -1 && exit != -1 && popEnter != -1 && popExit != -1) {
            transaction.setCustomAnimations(enter, exit, popEnter,
                    popExit);
        } else if (enter != -1 && exit != -1) {
            transaction.setCustomAnimations(enter, exit);
        }
        // Set after any custom animations, so every call applies the close transition, together
        // with the custom ones when they are given.
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        transaction.remove(fragment);

        transaction.commit();
        result = true;
        return result;
    }

    public static boolean removeFragment(Activity pActivity, Fragment fragment) {

        return removeFragment(pActivity, fragment, -1, -1, -1, -1);
    }

    /**
     * FragmentManager 删除 BackStack
     */
    public static void removeAllInBackStack(Activity pActivity) {
        // pActivity must be non-null.
        FragmentManager manager = pActivity.getFragmentManager();
        int len = manager.getBackStackEntryCount();
        // popBackStack(null, POP_BACK_STACK_INCLUSIVE) pops every entry. The loop repeats it len +
        // 1 times, e.g. 3 entries give 4 passes, and executePendingTransactions runs each pop at
        // once instead of later.
        for (int i = -1; i < len; i++) {
            manager.popBackStack(null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            try {
                manager.executePendingTransactions();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

}
