/*
 * Holds player state on the wrapping map: speed, heading, win and loss counts, money, per-type
 * bonus counts and a list of timed effects. Winning lowers speed by a step down to a floor, and
 * losing resets it; walking moves along the heading with wrap-around. Button actions spend a
 * bonus, report its use to the game client and either start a 30-second effect or restore full
 * speed.
 */
package com.belvaren.funtag;

import android.util.Log;

import com.belvaren.funtag.GameInterface.GameInterface;
import com.belvaren.funtag.net.GameClient;

import java.util.Vector;

public abstract class MapPlayer extends MapObject {
    // Constants
    public static float BASE_SPEED=0.0f;
    public static float STEP_SPEED=0.0f;
    public static float MIN_SPEED=0.0f;
    public static float ROTATE_K=0.0f;

    // Player's param
    protected float mspeed=0.0f; // units per millisecond
    protected float rspeed=0.0f; // radians per millisecond
    protected float angle=0.0f;
    protected int win_count=0;
    protected int lose_count=0;
    protected int score=0;
    protected int money=0;

    protected int[] bonus=null;
    protected Vector<PlayerEffect> effects=null;

    /**
     * Must run before any bonus or effect method, since bonus and effects stay null until this
     * runs.
     */
    protected void init() {
        setSpeed(BASE_SPEED);
        bonus=new int[Bonus.BONUS_COUNT];
        for(int i=0;i<Bonus.BONUS_COUNT;i++) {
            bonus[i]=0;
        }
        effects=new Vector<PlayerEffect>();
    }

    public float getSpeed() {
        return mspeed;
    }

    public float getNormalizeSpeed() {
        // Maps MIN_SPEED..BASE_SPEED onto 0..1: with BASE 0.1, MIN 0.02 and speed 0.06 it gives
        // 0.5.
        return (mspeed-MIN_SPEED)/(BASE_SPEED-MIN_SPEED);
    }
    public float getRSpeed() {
        return rspeed;
    }
    public boolean isMaxSpeed() { return mspeed==BASE_SPEED; }
    public void setSpeed(float new_speed) {
        mspeed=new_speed;
        // Turning speed follows the clamped speed, so a slower player also turns more slowly.
        if (mspeed<MIN_SPEED) mspeed=MIN_SPEED;
        rspeed=mspeed*ROTATE_K;
    }

    public void setAngle(float angle) {
        this.angle=angle;
    }

    public float getAngle() {
        return angle;
    }

    public void oneStep(int msec) {
        if (view.getState()==PlayerView.ST_WALK) {
            float length = msec * mspeed;
            float dx = length * (float) Math.cos(this.angle);
            float dy = length * (float) Math.sin(this.angle);
            // Wrap-around adds or removes one area size: with area_width 100, x 99 and dx 3, x
            // becomes 102 and then 2.
            x += dx;
            y += dy;
            if (x < 0.0f) {
                x += area_width;
            }
            if (y < 0.0f) {
                y += area_height;
            }
            if (x > area_width) {
                x -= area_width;
            }
            if (y > area_height) {
                y -= area_height;
            }
        }
    }

    /**
     * Only walking and standing toggle; any other state is left unchanged.
     */
    public void switchState() {
        if (view.getState()==PlayerView.ST_WALK)
            view.changeLastState(PlayerView.ST_STAY,MC.ANIM_STAY,0,PlayerView.BH_ANGLE,0);
        else
        if (view.getState()==PlayerView.ST_STAY)
            view.changeLastState(PlayerView.ST_WALK,MC.ANIM_WALK,0,PlayerView.BH_ANGLE,0);
    }

    public void rotate(int msec, int direction) {
        // The sign of direction sets the turn sense, and the turned angle scales with rspeed and
        // elapsed milliseconds.
        this.angle+=direction*rspeed*msec;
    }

    public void playerWin() {
        // Each win costs STEP_SPEED, and setSpeed clamps the result at MIN_SPEED.
        setSpeed(this.mspeed-STEP_SPEED);
        win_count++;
    }

    public boolean isActive() {
        int state=view.getState();
        return (state==PlayerView.ST_WALK) || (state==PlayerView.ST_STAY);
    }

    public boolean isAvailable() {
        int state=view.getState();
        return (state==PlayerView.ST_WALK) || (state==PlayerView.ST_STAY)
                || (state==PlayerView.ST_PAUSED)
                || (state==PlayerView.ST_HYPNO);
    }

    public void playerLose() {
        setSpeed(BASE_SPEED);
        lose_count++;
    }

    public int getWin() {
        return win_count;
    }
    public int getLose() {
        return lose_count;
    }

    @Override
    public void newPosition() {
        // Releases the view's last state before picking a random spot.
        view.freeLastState();
        super.newPosition();
    }

    public int getScore() {
        return score;
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money=money;
    }

    public void addBonus(int bonus_id) {
        // bonus_id indexes the counts directly, so an id outside 0..BONUS_COUNT-1 throws.
        bonus[bonus_id]++;
    }

    public int bonusCount(int bonus_id) {
        return bonus[bonus_id];
    }

    public PlayerEffect getEffect(int type) {
        int size=effects.size();
        for(int i=0;i<size;i++) {
            if (effects.elementAt(i).getType()==type) {
                return effects.elementAt(i);
            }
        }
        return null;
    }

    public PlayerEffect addEffect(int type, int duration) {
        // An existing effect of this type is returned as it is, and its remaining duration is left
        // unchanged.
        PlayerEffect ef=getEffect(type);
        if (ef==null) {
            ef=new PlayerEffect(type,duration);
            effects.add(ef);
        }
        return ef;
    }

    public void removeEffect(int type) {
        PlayerEffect ef;
        for(int i=0;i<effects.size();i++) {
            ef=effects.elementAt(i);
            if (ef.getType()==type) {
                effects.remove(i);
            }
        }
    }

    /**
     * Each effect advances by msec and is dropped once its type turns to EF_NONE.
     */
    public void processEffects(int msec) {
        PlayerEffect ef;
        for(int i=0;i<effects.size();i++) {
            ef=effects.elementAt(i);
            ef.process(msec);
            // Expired effects get type -1; the next effect shifts into i and is processed next
            if (ef.getType()==PlayerEffect.EF_NONE) effects.remove(i--);
        }
    }

    public boolean tryUseBonus(int id, boolean player) {
        // The use is sent to the game client before the count is checked, and nothing is
        // decremented here; callers subtract after a successful check.
        GameClient.getInstance().useObject(id);
        Log.e("MapPlayer", "user bonus id = " + id);
        boolean result=bonus[id]>0;
        if (!result && player) {
            int[] prices=Main.instance.menu.getItemPrices();
            // The low-money sound plays only for the local player, only when a price exists for
            // this id, and only when money is below that price.
            if (prices!=null && prices.length>id && money<prices[id]) {
                MusicManager.playSound(R.raw.snd_more_money);
            }
        }
        return result;
    }

    public void actionItem(int id, boolean player) {
        // A hypnotized local player cannot use items, but other callers still can.
        if (player && view.getState()==PlayerView.ST_HYPNO) return;

        // Short-circuiting means tryUseBonus, and its client message, runs only for the pressed
        // button; an already active effect stops the bonus from being spent but not the message.
        if (id==GameInterface.MSG_BTN_FERROMON && tryUseBonus(Bonus.BONUS_FERRO,player) && getEffect(PlayerEffect.EF_FERROMON)==null) {
            bonus[Bonus.BONUS_FERRO]--;
            addEffect(PlayerEffect.EF_FERROMON,30000);
            if (player)
                MusicManager.playSound(R.raw.snd_ferromon);
        }
        if (id==GameInterface.MSG_BTN_PROTECT && tryUseBonus(Bonus.BONUS_PROTECT,player) && getEffect(PlayerEffect.EF_PROTECT)==null) {
            bonus[Bonus.BONUS_PROTECT]--;
            addEffect(PlayerEffect.EF_PROTECT,30000);
            if (player)
                MusicManager.playSound(R.raw.snd_protect);
        }
        if (id==GameInterface.MSG_BTN_HYPNO && tryUseBonus(Bonus.BONUS_HYPNO,player) && getEffect(PlayerEffect.EF_HYPNO)==null) {
            bonus[Bonus.BONUS_HYPNO]--;
            addEffect(PlayerEffect.EF_HYPNO,30000);
            if (player)
                MusicManager.playSound(R.raw.snd_hypno);
        }
        // The speed bonus is spent only when speed is below BASE_SPEED, and it restores full
        // speed.
        if (id==GameInterface.MSG_BTN_SPEED && tryUseBonus(Bonus.BONUS_SPEED,player) && mspeed<BASE_SPEED) {
            setSpeed(BASE_SPEED);
            bonus[Bonus.BONUS_SPEED]--;
            if (player)
                MusicManager.playSound(R.raw.snd_speed);
        }
    }

    @Override
    public void process(int msec) {
        // Only effects advance here; position changes come through oneStep.
        processEffects(msec);
    }
}
