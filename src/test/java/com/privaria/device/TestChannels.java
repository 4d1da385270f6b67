package com.privaria.device;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

/** For tests: a control channel never opened, whose binary frames go into a list. */
public final class TestChannels {
    private TestChannels() {
    }

    public static CtrlPortConn recording(final List<byte[]> frames) throws URISyntaxException {
        // Never connected. send is overridden so frames are only recorded.
        return new CtrlPortConn(new URI("ws://127.0.0.2:8721/req")) {
            @Override
            public void send(byte[] data) {
                // A copy, so later writes to the caller's array don't change what was recorded.
                frames.add(data.clone());
            }
        };
    }
}
