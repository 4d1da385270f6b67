package app.protocol;

import com.google.a.a.a_2;
import com.google.a.a.b_2;
import com.google.a.a.c;
import com.google.a.a.i;

public final class IntConfigMessage extends c<IntConfigMessage>
        implements Cloneable {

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
    public final i mergeFrom(a_2 input) {
        while (true) {
            int tag = input.a();
            switch (tag) {
                case 0:
                    return this;
                default: {
                    if (!super.storeUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                case 8: {
                    value1 = input.g();
                    break;
                }
                case 16: {
                    value2 = input.g();
                    break;
                }
                case 24: {
                    value3 = input.g();
                    break;
                }
                case 32: {
                    value4 = input.g();
                    break;
                }
                case 40: {
                    value5 = input.g();
                    break;
                }
                case 48: {
                    value6 = input.g();
                    break;
                }
                case 56: {
                    value7 = input.g();
                    break;
                }
                case 64: {
                    value8 = input.g();
                    break;
                }
                case 72: {
                    value9 = input.g();
                    break;
                }
                case 80: {
                    value10 = input.g();
                    break;
                }
                case 88: {
                    value11 = input.g();
                    break;
                }
                case 96: {
                    value12 = input.g();
                    break;
                }
                case 104: {
                    value13 = input.g();
                    break;
                }
                case 112: {
                    value14 = input.g();
                    break;
                }
                case 120: {
                    value15 = input.g();
                    break;
                }
                case 128: {
                    value16 = input.g();
                    break;
                }
                case 136: {
                    value17 = input.g();
                    break;
                }
                case 144: {
                    value18 = input.g();
                    break;
                }
            }
        }
    }

    public IntConfigMessage() {
        this.unknownFieldData = null;
        this.cachedSize = -1;
    }

    @Override
    public final IntConfigMessage clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public final void writeTo(b_2 output)
            throws b_2.a_2 {
        if (value1 != null) {
            output.a(1, value1.intValue());
        }
        if (value2 != null) {
            output.a(2, value2.intValue());
        }
        if (value3 != null) {
            output.a(3, value3.intValue());
        }
        if (value4 != null) {
            output.a(4, value4.intValue());
        }
        if (value5 != null) {
            output.a(5, value5.intValue());
        }
        if (value6 != null) {
            output.a(6, value6.intValue());
        }
        if (value7 != null) {
            output.a(7, value7.intValue());
        }
        if (value8 != null) {
            output.a(8, value8.intValue());
        }
        if (value9 != null) {
            output.a(9, value9.intValue());
        }
        if (value10 != null) {
            output.a(10, value10.intValue());
        }
        if (value11 != null) {
            output.a(11, value11.intValue());
        }
        if (value12 != null) {
            output.a(12, value12.intValue());
        }
        if (value13 != null) {
            output.a(13, value13.intValue());
        }
        if (value14 != null) {
            output.a(14, value14.intValue());
        }
        if (value15 != null) {
            output.a(15, value15.intValue());
        }
        if (value16 != null) {
            output.a(16, value16.intValue());
        }
        if (value17 != null) {
            output.a(17, value17.intValue());
        }
        if (value18 != null) {
            output.a(18, value18.intValue());
        }
        super.writeTo(output);
    }

    @Override
    protected final int computeSerializedSize() {
        int computeSerializedSize = super.computeSerializedSize();
        if (value1 != null) {
            computeSerializedSize += b_2.b(
                    1, value1.intValue());
        }
        if (value2 != null) {
            computeSerializedSize += b_2.b(
                    2, value2.intValue());
        }
        if (value3 != null) {
            computeSerializedSize += b_2.b(
                    3, value3.intValue());
        }
        if (value4 != null) {
            computeSerializedSize += b_2.b(
                    4, value4.intValue());
        }
        if (value5 != null) {
            computeSerializedSize += b_2.b(
                    5, value5.intValue());
        }
        if (value6 != null) {
            computeSerializedSize += b_2.b(
                    6, value6.intValue());
        }
        if (value7 != null) {
            computeSerializedSize += b_2.b(
                    7, value7.intValue());
        }
        if (value8 != null) {
            computeSerializedSize += b_2.b(
                    8, value8.intValue());
        }
        if (value9 != null) {
            computeSerializedSize += b_2.b(
                    9, value9.intValue());
        }
        if (value10 != null) {
            computeSerializedSize += b_2.b(
                    10, value10.intValue());
        }
        if (value11 != null) {
            computeSerializedSize += b_2.b(
                    11, value11.intValue());
        }
        if (value12 != null) {
            computeSerializedSize += b_2.b(
                    12, value12.intValue());
        }
        if (value13 != null) {
            computeSerializedSize += b_2.b(
                    13, value13.intValue());
        }
        if (value14 != null) {
            computeSerializedSize += b_2.b(
                    14, value14.intValue());
        }
        if (value15 != null) {
            computeSerializedSize += b_2.b(
                    15, value15.intValue());
        }
        if (value16 != null) {
            computeSerializedSize += b_2.b(
                    16, value16.intValue());
        }
        if (value17 != null) {
            computeSerializedSize += b_2.b(
                    17, value17.intValue());
        }
        if (value18 != null) {
            computeSerializedSize += b_2.b(
                    18, value18.intValue());
        }
        return computeSerializedSize;
    }
}
