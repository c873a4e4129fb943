/*
 * Immutable bundle of one entry's texts, scalar values and a fixed set of parameter values, built
 * in a single constructor call. The constructor spreads the ParamSet values array over named
 * fields by position, copies every array and list it keeps, and clamps several counts at zero.
 */
package app.binary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CombatStats {
    public final long id;
    public final String title;
    public final String subtitle;
    public final String description;
    public final long power;
    public final int level;
    public final long damageA;
    public final long damageB;
    public final long damageC;
    public final long defenseA;
    public final long defenseB;
    public final long damageD;
    public final long defenseC;
    public final long speedA;
    public final long damageE;
    public final long critA;
    public final long critB;
    public final long hitA;
    public final long hitB;
    public final long dodgeA;
    public final long dodgeB;
    public final long bonusA;
    public final long bonusB;
    public final long startTime;
    public final long extraValue;
    public final int grade;
    public final byte[] iconBytes;
    public final long baseValue;
    public final long minValue;
    public final long maxValue;
    public final List entries;
    public final byte[] nameBytes;
    public final String nameText;
    public final String extraText;
    public final int slotCount;
    public final int rowCount;
    public final int columnCount;
    public final long[] levelValues;
    public final float scaleX;
    public final float scaleY;
    public final float scaleZ;

    /**
     * slots.values needs at least 20 elements, since index 19 is read. The three float arguments
     * land in scaleX, scaleY and scaleZ in that order, and exp is stored as startTime.
     */
    public CombatStats(long id, String title, String subtitle, String desc,
                       int level, float hp, float def, float crit,
                       long exp, long power, long hpMax, long hpCurrent,
                       ArrayList entries, int star, ParamSet slots,
                       long gcCost, HeaderRecord names, String streak) {

        long[] p = slots.values;
        String nick = names.name;
        // Both byte arrays taken from names are cloned, so this object holds its own copies. A
        // null in either would throw NullPointerException here.
        byte[] nickBytes = names.raw.clone();
        byte[] nickHex = names.section.clone();

        this.id = id;
        this.title = title;
        this.subtitle = subtitle == null ? "" : subtitle;
        this.description = desc;
        this.level = level;
        this.scaleX = hp;
        this.scaleY = def;
        this.scaleZ = crit;
        this.startTime = exp;
        // Negative inputs are clamped to 0 for baseValue, minValue, maxValue and extraValue, so
        // power -5 is stored as 0. id and the ParamSet values are kept as given.
        this.baseValue = Math.max(0L, power);
        this.minValue = Math.max(0L, hpMax);
        this.maxValue = Math.max(0L, hpCurrent);
        // entries is copied before being wrapped. Later changes to the caller's list do not reach
        // this object, and readers of the field get an unmodifiable view.
        List copy = new ArrayList<>(entries);
        this.entries = Collections.unmodifiableList(copy);
        this.grade = star;
        this.power = p[0];
        this.extraValue = Math.max(0L, gcCost);
        this.slotCount = slots.slotCount;
        this.rowCount = slots.rowCount;
        this.columnCount = slots.columnCount;
        this.damageA = p[1];
        this.damageB = p[2];
        this.damageC = p[3];
        this.defenseA = p[4];
        this.defenseB = p[5];
        this.damageD = p[6];
        this.defenseC = p[7];
        this.speedA = p[8];
        this.damageE = p[9];
        this.critA = p[10];
        this.critB = p[11];
        this.hitA = p[12];
        this.hitB = p[13];
        this.dodgeA = p[14];
        this.dodgeB = p[15];
        this.bonusA = p[16];
        // Indices 17 and 18 are not kept.
        this.bonusB = p[19];
        // slots.slots is cloned for the same reason, so later writes to the ParamSet array do not
        // show here.
        this.levelValues = (long[]) slots.slots.clone();
        // Only subtitle and nameText turn null into an empty string; description and extraText may
        // stay null.
        this.nameText = nick == null ? "" : nick;
        this.nameBytes = nickBytes;
        this.iconBytes = nickHex;
        this.extraText = streak;
    }
}
