/*
 * Shared float approximations of pi and some of its multiples and fractions, plus integer
 * animation ids from 0 to 11 that are passed to player views when their state changes.
 */
package com.belvaren.funtag;

// My mathematical constants
public class MC {
    public static final float PI=3.141592f;
    public static final float PI2=6.2831855f;
    public static final float PIn2=1.5707964f;
    /**
     * Derived from the rounded PI above, so it carries the same float precision.
     */
    public static final float PIn4=PI/4.0f;
    public static final float PIn5=0.78318f;

    public static final int ANIM_NONE=0;
    public static final int ANIM_ACTIONS=1;
    public static final int ANIM_WALK=2;
    public static final int ANIM_FIGHT=3;
    public static final int ANIM_PROTECT=4;
    public static final int ANIM_HYPNO=5;
    public static final int ANIM_STAY=6;
    public static final int ANIM_BONUS1=7;
    public static final int ANIM_BONUS2=8;
    public static final int ANIM_BONUS3=9;
    public static final int ANIM_BONUS4=10;
    public static final int ANIM_ACTIONS_EXT=11;

}
