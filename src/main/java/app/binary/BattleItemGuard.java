/*
 * Tracks food and potion use and attack targets for one character code and keeps the first warning
 * raised during an attack. Most event methods are synchronized and first ask
 * AppDataUtils.isBlockedName about the code, so nothing is recorded until setCode stores a code it
 * accepts. setCode resets all state. resetTurn clears only the per-turn attack fields. onItemUsed
 * classifies item ids against the fixed foodIds and potionIds sets.
 */
package app.binary;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;


import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

// 캐릭터 체크
public final class BattleItemGuard {

	public static final Set watchedCodes = SetsKt.setOf(new String[]{"1919421B", "0A568200"});
	/**
	 * onItemUsed checks item ids against these fixed sets; an id may appear in neither set.
	 */
	public static final Set potionIds = SetsKt.setOf(new Long[]{408227813L, 1153734410L, 773637271L, 1676496179L, 618202828L,
			1236511559L, 185647711L, 442624048L, 362424410L, 1658589419L, 1950685802L, 297595847L, 1975431164L,
			1823313982L, 1924573239L, 620421164L, 836306853L, 476273610L, 381630533L, 442802449L, 1622213259L,
			1407207670L, 297847065L, 1590592632L, 2082275036L, 1197217502L, 833684896L, 1687472030L, 57401887L,
			1267091023L, 956554678L, 1331918998L, 783610469L, 52887404L, 558921425L, 1424713251L, 507497969L});
	public static final Set foodIds = SetsKt.setOf(new Long[]{787846445L, 1742645952L, 1436225773L, 287245714L, 12886529L,
			1349339950L, 896577860L, 504181359L, 1556605956L, 1836262406L, 1971877578L, 932379357L, 19062419L,
			2126426795L, 1748960461L, 342632553L, 2001297712L, 173041426L, 43483083L, 39955908L, 1963397653L,
			1291603214L, 172018226L, 1367911602L, 297102979L, 48857220L, 1711591970L, 1703977508L, 1182257574L,
			233660505L, 1236605759L, 1002424146L, 2103105917L, 1470445425L, 1599051882L, 1272232955L, 699318476L,
			93009035L, 71182365L, 809553384L, 287839331L, 924705022L, 1600778020L, 2019484355L, 2058355017L, 93854651L,
			550942405L, 189670585L, 324976171L, 705613166L, 866057831L, 887977555L, 278042241L, 502098522L, 1821347492L,
			48315081L, 1788201656L, 82071271L, 1393562927L, 1475147936L, 638250194L, 1331211829L, 869656784L,
			1651194304L, 962021022L, 1952801952L, 2058854862L, 506494487L, 164402437L, 920421975L, 465948669L,
			1268796182L, 964889807L, 1317231493L, 1853022898L, 1305473971L, 696993424L, 225741043L, 929081336L,
			1045038712L, 1798065027L, 1628431127L, 796522549L, 1901440095L, 1670472408L, 2077163194L, 1983137246L,
			780341232L, 760508749L, 1554659506L, 1828188656L, 1344325198L, 826543046L, 111987004L, 737604689L,
			1415927477L, 1457493973L, 544283788L, 860408769L, 118406555L, 1992148665L, 250786847L, 731276373L,
			2103783054L, 761765418L, 647948783L, 368776821L, 1136081937L, 1847044578L, 1517236153L, 925924094L,
			1678629254L, 1838357145L, 1951763344L, 1814510120L, 1951525171L, 688604074L, 144093302L, 404493234L,
			1737576684L, 833008556L});

	/**
	 * Holds the normalized character code; setCode removes spaces, trims and upper-cases, so " ab
	 * 12 " becomes "AB12".
	 */
	public String code = "";

	public boolean ready;
	public boolean armed;
	public boolean turnChecked;
	public boolean specialFoodUsed;
	public boolean foodUsed;
	public boolean itemBlocked;
	public boolean warned;
	/**
	 * Holds the item matched to a pending request; onFoodUsed and setCode reset it to 0.
	 */
	public long lastItemId;

	public final HashSet foodItems;
	public final HashSet potionItems;
	public final HashSet targets;
	public boolean pendingWarning;
	public boolean attacking;
	public String warningMessage;
	/**
	 * When positive, pendingTime and pendingTarget let onItemUsed match the next item use to an
	 * earlier request; 0 means nothing is pending.
	 */
	public long pendingTime;
	public long pendingTarget;

	public BattleItemGuard() {
		this.code = "";
		this.foodItems = new HashSet();
		this.potionItems = new HashSet();
		this.targets = new HashSet();
		this.warningMessage = "";
	}

	/**
	 * Clears only the attack and warning state of a turn; the code, item sets and used flags
	 * survive until setCode.
	 */
	public final synchronized void resetTurn() {
		this.pendingWarning = false;
		this.attacking = false;
		this.warned = false;
		this.warningMessage = "";
		this.targets.clear();
		this.pendingTime = 0L;
		this.pendingTarget = 0L;
	}

	/**
	 * Keeps only the first warning; later messages are dropped until resetTurn or setCode clears
	 * warned.
	 */
	public final void showWarning(String msg) {
		if(this.warned) {
			return;
		}
		this.warned = true;
		this.warningMessage = msg;
	}

	public final synchronized void setCode(String charCode) {
		// A null code is treated as empty before spaces are removed.
		String cleaned = StringsKt.replace(charCode == null ? "" : charCode, " ", "", false);
		String normalized = StringsKt.trim(cleaned).toString().toUpperCase(Locale.ROOT);
		this.code = normalized;
		// Changing the code resets every per-character and per-turn field, so item records never
		// carry over between codes.
		this.ready = false;
		this.armed = false;
		this.turnChecked = false;
		this.foodUsed = false;
		this.specialFoodUsed = false;
		this.itemBlocked = false;
		this.lastItemId = 0L;
		this.foodItems.clear();
		this.potionItems.clear();
		this.targets.clear();
		this.pendingWarning = false;
		this.attacking = false;
		this.warningMessage = "";
		this.warned = false;
		this.pendingTime = 0L;
		this.pendingTarget = 0L;
	}

	/**
	 * Records food use, clears specialFoodUsed and lastItemId, then passes its warning to
	 * notifyWarning, which keeps it only during an attack.
	 */
	public final synchronized void onFoodUsed() {
		if(!AppDataUtils.isBlockedName(this.code)) {
			return;
		}

		this.foodUsed = true;
		this.specialFoodUsed = false;
		this.lastItemId = 0L;
		this.notifyWarning("\uC804\uD22C \uC911 \uC74C\uC2DD \uC0AC\uC6A9");
	}

	public final synchronized void onPotionUsed() {
		if(!AppDataUtils.isBlockedName(this.code)) {
			return;
		}

		this.itemBlocked = true;
		this.notifyWarning("\uBE44\uC57D,\uC720\uD0C4 \uB4F1 \uAE08\uC9C0 \uC544\uC774\uD15C \uC0AC\uC6A9");
	}

	/**
	 * Unlike the other event methods, this one skips the isBlockedName check. During an attack it
	 * records the intrusion warning; otherwise it only drops a pending warning.
	 */
	public final synchronized void onEnemyTurnStart() {
		if(this.attacking) {
			this.showWarning("\uC804\uD22C \uC911 \uB2E4\uB978 \uD50C\uB808\uC774\uC5B4 \uC720\uC785");
			return;
		}

		if(this.pendingWarning) {
			this.pendingWarning = false;
		}
	}

	/**
	 * Not synchronized itself; every shown caller is a synchronized method. Outside an attack the
	 * message is discarded, not queued.
	 */
	public final void notifyWarning(String warning) {
		if(this.attacking) {
			this.showWarning(warning);
			return;
		}

		if(this.pendingWarning) {
			this.pendingWarning = false;
		}
	}

	/**
	 * Ignores the event unless user is positive and equals myUserId and the item id aux is
	 * positive. flag true adds aux to whichever of the two sets lists it. flag false removes aux
	 * from both sets.
	 */
	public final synchronized void onItemUsed(long targetUser, long user, long myUserId, long aux, boolean flag, long timestamp) {
		if(user <= 0L) {
			return;
		}
		if(user != myUserId) {
			return;
		}
		if(aux <= 0L) {
			return;
		}
		if(!AppDataUtils.isBlockedName(this.code)) {
			return;
		}
		if(flag) {
			// This one id sets specialFoodUsed on its own, whether or not the fixed sets list it.
			if(aux == 1225249824L) {
				this.specialFoodUsed = true;
			}
			if(foodIds.contains(aux)) {
				this.foodItems.add(aux);
			}
			if(potionIds.contains(aux)) {
				this.potionItems.add(aux);
			}
			// A pending request for a different positive target blocks the match. Otherwise a use
			// within 5000 of pendingTime claims this item. Example: pendingTime 10000 and
			// timestamp 14000 give 4000 <= 5000, so lastItemId becomes aux and the request clears;
			// at timestamp 16000 it stays pending.
			if(this.pendingTarget > 0L && targetUser > 0L && this.pendingTarget != targetUser) {
			}
			else if(this.pendingTime > 0L) {
				if(timestamp - this.pendingTime <= 5000L) {
					this.lastItemId = aux;
					boolean special = aux == 1225249824L;
					this.specialFoodUsed = special;
					this.pendingTime = 0L;
					this.pendingTarget = 0L;
				}
			}
			// During an attack, a food id and a potion id each raise their own warning, but
			// showWarning keeps only the first.
			if(this.attacking) {
				if(foodIds.contains(aux)) {
					this.showWarning("\uAE08\uC9C0\uB41C \uC74C\uC2DD\uBC84\uD504");
				}
				if(potionIds.contains(aux)) {
					this.showWarning("\uC804\uD22C \uC911 \uBE44\uC57D \uC0AC\uC6A9");
				}
			}
		}
		else {
			if(aux == 1225249824L) {
				this.specialFoodUsed = false;
			}
			this.foodItems.remove(aux);
			this.potionItems.remove(aux);
		}
	}

	/**
	 * Marks the turn as checked and then acts only when a warning is pending or an attack is under
	 * way. A different actor routes a warning through notifyWarning. Our own attack sets attacking
	 * and collects positive targets.
	 */
	public final synchronized void onAttack(long actor, long myUserId, long target) {
		if(!AppDataUtils.isBlockedName(this.code)) {
			return;
		}

		this.turnChecked = true;
		if(this.pendingWarning || this.attacking) {
			if(actor != myUserId) {
				this.notifyWarning("\uC804\uD22C \uC911 \uB2E4\uB978 \uD50C\uB808\uC774\uC5B4 \uAC10\uC9C0");
				return;
			}

			this.attacking = true;
			if(target > 0L) {
				this.targets.add(target);
				// Because targets is a set, hitting the same target twice keeps the size at 1;
				// only a second distinct target raises the warning.
				if(this.targets.size() > 1) {
					this.showWarning("\uD0C0\uAE43 2\uB9C8\uB9AC \uC774\uC0C1 \uACF5\uACA9");
					return;
				}
			}
		}
	}
}
