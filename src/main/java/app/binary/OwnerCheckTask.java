/*
 * Second step of the housing owner check, run on SnapshotManager.uploadExecutor. The resident
 * list packet arrives masked with the 16-byte key of the packet before it and deflated;
 * AppDataUtils.verifyChunkedPayload unmasks and inflates it and reads the resident ids, accepting
 * the list only when it belongs to this housing, names this owner as its one flagged entry and
 * carries this realm in every entry. The result is published only when SnapshotManager.revision
 * still has the value it had when the task was queued, so a check overtaken by a newer one or by
 * a character switch changes nothing.
 */
package app.binary;

import java.util.Set;

import kotlin.jvm.internal.Ref;


public final class OwnerCheckTask implements Runnable {
    /** The resident list packet, masked and deflated. */
    public final byte[] packet;
    /** The 16-byte key from the packet that announced the list. */
    public final byte[] pending;
    public final long housingId;
    public final long ownerAccountId;
    public final int realmId;
    /** SnapshotManager.revision when the task was queued. */
    public final long revision;

    public OwnerCheckTask(byte[] packet, byte[] pending, long housingId, long ownerAccountId, int realmId, long revision) {
        this.packet = packet;
        this.pending = pending;
        this.housingId = housingId;
        this.ownerAccountId = ownerAccountId;
        this.realmId = realmId;
        this.revision = revision;
    }

    @Override
    public final void run() {
        byte[] key = this.pending;
        // verifyChunkedPayload unmasks the expected housing id from its 8-byte key chunk with the
        // same key, so the known id is handed over masked.
        byte[] maskedHousingId = new byte[8];
        for (int i = 0; i < 8; i++) {
            maskedHousingId[i] = (byte) ((this.housingId >>> (8 * i)) ^ key[i]);
        }
        Ref.ObjectRef checkedKey = new Ref.ObjectRef();
        Ref.ObjectRef residents = new Ref.ObjectRef();
        AppDataUtils.verifyChunkedPayload(checkedKey, key, this.packet, new byte[this.packet.length],
                maskedHousingId, residents, this.ownerAccountId, this.realmId);
        synchronized (SnapshotManager.class) {
            if (SnapshotManager.revision != this.revision) {
                return;
            }
            // A list that does not decode or validate leaves the ids as they were, like the
            // manager's own failure path.
            if (residents.element == null) {
                SnapshotManager.statusMessage = UiStrings.lookup("소유주 확인 불가 · 입주자 목록을 다시 열어 주세요.");
                return;
            }
            SnapshotManager.ownerIds = (Set) residents.element;
            SnapshotManager.statusMessage = UiStrings.lookup(SnapshotManager.isOwner()
                    ? "공동소유자 확인됨"
                    : "현재 계정은 입주자 목록에 없습니다.");
        }
    }
}
