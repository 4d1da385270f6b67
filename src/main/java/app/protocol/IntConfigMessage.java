/*
 * Holds up to eighteen optional 32-bit integers and converts them to and from the protobuf wire
 * format through the nano runtime. Field valueN maps to protobuf field number N. A null field is
 * absent, so writeTo skips it and computeSerializedSize counts nothing for it. mergeFrom fills the
 * fields from a byte stream and keeps unrecognised fields in the inherited unknown-field store,
 * which writeTo and computeSerializedSize append after the known fields, so those fields survive a
 * parse and re-serialise round trip. writeTo and computeSerializedSize must cover the same fields
 * with the same numbers, or the reserved length will not match the bytes written.
 */
package app.protocol;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.MessageNano;

public final class IntConfigMessage extends ExtendableMessageNano<IntConfigMessage>
        implements Cloneable {

    /**
     * Fields value1 through value18 stay null until set or parsed. Any non-null value, even zero,
     * is written, so null rather than 0 is what marks a field as absent.
     */
    private Integer value1 = null;
    private Integer value2 = null;
    private Integer value3 = null;
    private Integer value4 = null;
    private Integer value5 = null;
    private Integer value6 = null;
    private Integer value7 = null;
    private Integer value8 = null;
    private Integer value9 = null;
    private Integer value10 = null;
    private Integer value11 = null;
    private Integer value12 = null;
    private Integer value13 = null;
    private Integer value14 = null;
    private Integer value15 = null;
    private Integer value16 = null;
    private Integer value17 = null;
    private Integer value18 = null;

    @Override
    public final MessageNano mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException {
        // Reads tags until the input ends. When a field number appears more than once, the last
        // value read wins, because each case simply overwrites its field.
        while (true) {
            // readTag returns 0 at end of input, and case 0 then returns the message with the
            // fields read so far.
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Any tag not listed below goes to the unknown-field store, including a known
                // field number that carries a non-varint wire type. The store returns false when
                // the field cannot be skipped, such as an end-group tag, and parsing stops there.
                default: {
                    if (!super.storeUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                // Each tag is the field number shifted left three bits, ORed with wire type 0 for
                // varints: field 1 gives 8, field 2 gives 16, and field 18 gives 144.
                case 8: {
                    value1 = input.readInt32();
                    break;
                }
                case 16: {
                    value2 = input.readInt32();
                    break;
                }
                case 24: {
                    value3 = input.readInt32();
                    break;
                }
                case 32: {
                    value4 = input.readInt32();
                    break;
                }
                case 40: {
                    value5 = input.readInt32();
                    break;
                }
                case 48: {
                    value6 = input.readInt32();
                    break;
                }
                case 56: {
                    value7 = input.readInt32();
                    break;
                }
                case 64: {
                    value8 = input.readInt32();
                    break;
                }
                case 72: {
                    value9 = input.readInt32();
                    break;
                }
                case 80: {
                    value10 = input.readInt32();
                    break;
                }
                case 88: {
                    value11 = input.readInt32();
                    break;
                }
                case 96: {
                    value12 = input.readInt32();
                    break;
                }
                case 104: {
                    value13 = input.readInt32();
                    break;
                }
                case 112: {
                    value14 = input.readInt32();
                    break;
                }
                case 120: {
                    value15 = input.readInt32();
                    break;
                }
                // From field 16 on, the tag no longer fits in seven bits, so it takes two varint
                // bytes on the wire (128 is encoded as 0x80 0x01); readTag has already combined
                // them.
                case 128: {
                    value16 = input.readInt32();
                    break;
                }
                case 136: {
                    value17 = input.readInt32();
                    break;
                }
                case 144: {
                    value18 = input.readInt32();
                    break;
                }
            }
        }
    }

    /**
     * No unknown fields and a cachedSize of -1 mark the size as not yet computed, so the first
     * getSerializedSize call runs computeSerializedSize.
     */
    public IntConfigMessage() {
        this.unknownFieldData = null;
        this.cachedSize = -1;
    }

    @Override
    public final IntConfigMessage clone() {
        // The class implements Cloneable, so the superclass clone is not expected to throw; the
        // checked exception is wrapped in an AssertionError instead of being declared.
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public final void writeTo(CodedOutputByteBufferNano output)
            throws java.io.IOException {
        // Fields are written in ascending field-number order, each as a tag followed by a varint
        // value.
        if (value1 != null) {
            output.writeInt32(1, value1.intValue());
        }
        if (value2 != null) {
            output.writeInt32(2, value2.intValue());
        }
        if (value3 != null) {
            output.writeInt32(3, value3.intValue());
        }
        if (value4 != null) {
            output.writeInt32(4, value4.intValue());
        }
        if (value5 != null) {
            output.writeInt32(5, value5.intValue());
        }
        if (value6 != null) {
            output.writeInt32(6, value6.intValue());
        }
        if (value7 != null) {
            output.writeInt32(7, value7.intValue());
        }
        if (value8 != null) {
            output.writeInt32(8, value8.intValue());
        }
        if (value9 != null) {
            output.writeInt32(9, value9.intValue());
        }
        if (value10 != null) {
            output.writeInt32(10, value10.intValue());
        }
        if (value11 != null) {
            output.writeInt32(11, value11.intValue());
        }
        if (value12 != null) {
            output.writeInt32(12, value12.intValue());
        }
        if (value13 != null) {
            output.writeInt32(13, value13.intValue());
        }
        if (value14 != null) {
            output.writeInt32(14, value14.intValue());
        }
        if (value15 != null) {
            output.writeInt32(15, value15.intValue());
        }
        if (value16 != null) {
            output.writeInt32(16, value16.intValue());
        }
        if (value17 != null) {
            output.writeInt32(17, value17.intValue());
        }
        if (value18 != null) {
            output.writeInt32(18, value18.intValue());
        }
        // Unknown fields kept by mergeFrom are written after all known fields.
        super.writeTo(output);
    }

    @Override
    protected final int computeSerializedSize() {
        // Starts from the size of the stored unknown fields, then adds each present field. For
        // example, value1 = 150 adds 3 bytes (one tag byte and two varint bytes). A negative value
        // such as -1 adds 11, because int32 negatives are sign-extended to a 10-byte varint.
        // value16 = 1 adds 3, because its tag takes two bytes.
        int computeSerializedSize = super.computeSerializedSize();
        if (value1 != null) {
            computeSerializedSize += CodedOutputByteBufferNano.computeInt32Size(
                    1, value1.intValue());
        }
        if (value2 != null) {
            computeSerializedSize += CodedOutputByteBufferNano.computeInt32Size(
                    2, value2.intValue());
        }
        if (value3 != null) {
            computeSerializedSize += CodedOutputByteBufferNano.computeInt32Size(
                    3, value3.intValue());
        }
        if (value4 != null) {
            computeSerializedSize += CodedOutputByteBufferNano.computeInt32Size(
                    4, value4.intValue());
        }
        if (value5 != null) {
            computeSerializedSize += CodedOutputByteBufferNano.computeInt32Size(
                    5, value5.intValue());
        }
        if (value6 != null) {
            computeSerializedSize += CodedOutputByteBufferNano.computeInt32Size(
                    6, value6.intValue());
        }
        if (value7 != null) {
            computeSerializedSize += CodedOutputByteBufferNano.computeInt32Size(
                    7, value7.intValue());
        }
        if (value8 != null) {
            computeSerializedSize += CodedOutputByteBufferNano.computeInt32Size(
                    8, value8.intValue());
        }
        if (value9 != null) {
            computeSerializedSize += CodedOutputByteBufferNano.computeInt32Size(
                    9, value9.intValue());
        }
        if (value10 != null) {
            computeSerializedSize += CodedOutputByteBufferNano.computeInt32Size(
                    10, value10.intValue());
        }
        if (value11 != null) {
            computeSerializedSize += CodedOutputByteBufferNano.computeInt32Size(
                    11, value11.intValue());
        }
        if (value12 != null) {
            computeSerializedSize += CodedOutputByteBufferNano.computeInt32Size(
                    12, value12.intValue());
        }
        if (value13 != null) {
            computeSerializedSize += CodedOutputByteBufferNano.computeInt32Size(
                    13, value13.intValue());
        }
        if (value14 != null) {
            computeSerializedSize += CodedOutputByteBufferNano.computeInt32Size(
                    14, value14.intValue());
        }
        if (value15 != null) {
            computeSerializedSize += CodedOutputByteBufferNano.computeInt32Size(
                    15, value15.intValue());
        }
        if (value16 != null) {
            computeSerializedSize += CodedOutputByteBufferNano.computeInt32Size(
                    16, value16.intValue());
        }
        if (value17 != null) {
            computeSerializedSize += CodedOutputByteBufferNano.computeInt32Size(
                    17, value17.intValue());
        }
        if (value18 != null) {
            computeSerializedSize += CodedOutputByteBufferNano.computeInt32Size(
                    18, value18.intValue());
        }
        return computeSerializedSize;
    }
}
