/*
 * Function object that forwards a byte array and a number to one of four ByteCodec decoders,
 * chosen by kind. The constructor hands arity, receiver, owner, name and signature to
 * FunctionReferenceImpl unchanged, with no flags, and keeps only kind. Several kinds share a
 * decoder: 0 and 4 use decodeRecord, while 1, 6 and any other value use decodeEntry. Kinds 2 and
 * 5 use decodeItem, and 3 and 7 use decodeBlock.
 */
package app.binary;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class ByteOperation extends FunctionReferenceImpl implements Function2 {
    // selects which ByteCodec function this reference invokes
    public final int kind;

    public ByteOperation(int arity, Object receiver, Class owner, String name, String signature, int kind) {
        super(arity, receiver, owner, name, signature, 0);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        // The arguments arrive as bytes then number, but every decoder takes the int first, so
        // each call swaps them. A first argument that is not a byte[], or a second that is not a
        // Number, throws ClassCastException.
        switch (this.kind) {
            case 0:
                byte[] bArr = (byte[]) first;
                // intValue narrows any Number, so a Long above Integer.MAX_VALUE wraps to a
                // different int instead of failing.
                int intValue = ((Number) second).intValue();
                return ByteCodec.decodeRecord(intValue, bArr);
            case 1:
                byte[] bArr2 = (byte[]) first;
                int intValue2 = ((Number) second).intValue();
                return ByteCodec.decodeEntry(intValue2, bArr2);
            case 2:
                byte[] bArr3 = (byte[]) first;
                int intValue3 = ((Number) second).intValue();
                return ByteCodec.decodeItem(intValue3, bArr3);
            case 3:
                byte[] bArr4 = (byte[]) first;
                int intValue4 = ((Number) second).intValue();
                return ByteCodec.decodeBlock(intValue4, bArr4);
            case 4:
                byte[] bArr5 = (byte[]) first;
                int intValue5 = ((Number) second).intValue();
                return ByteCodec.decodeRecord(intValue5, bArr5);
            case 5:
                byte[] bArr6 = (byte[]) first;
                int intValue6 = ((Number) second).intValue();
                return ByteCodec.decodeItem(intValue6, bArr6);
            case 6:
                byte[] bArr7 = (byte[]) first;
                int intValue7 = ((Number) second).intValue();
                return ByteCodec.decodeEntry(intValue7, bArr7);
            case 7:
                byte[] bArr8 = (byte[]) first;
                int intValue8 = ((Number) second).intValue();
                return ByteCodec.decodeBlock(intValue8, bArr8);
            default:
                byte[] bArr9 = (byte[]) first;
                int intValue9 = ((Number) second).intValue();
                return ByteCodec.decodeEntry(intValue9, bArr9);
        }
    }
}
