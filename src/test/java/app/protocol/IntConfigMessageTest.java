package app.protocol;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IntConfigMessageTest {
    // Every one of the 18 int32 fields, negative values and a field the message does not know survive
    // parsing and serialising unchanged.
    @Test
    public void all_fields_round_trip_through_protobuf_nano() throws Exception {
        byte[] wire = new byte[256];
        CodedOutputByteBufferNano out = CodedOutputByteBufferNano.newInstance(wire);
        for (int field = 1; field <= 18; field++) {
            out.writeInt32(field, field % 2 == 0 ? -field * 1000 : field * 300);
        }
        out.writeInt32(19, 7);
        byte[] sent = java.util.Arrays.copyOf(wire, wire.length - out.spaceLeft());

        IntConfigMessage message = MessageNano.mergeFrom(new IntConfigMessage(), sent);

        assertArrayEquals(sent, MessageNano.toByteArray(message));
        assertArrayEquals(sent, MessageNano.toByteArray(message.clone()));
    }
}
