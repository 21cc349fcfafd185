package com.samsung.attvvm.messaging;

import java.util.ArrayList;

/**
 * The parts of messages a fetch asks the server for.
 */
public class FetchProfile extends ArrayList<FetchProfile.Item> {
    private static final long serialVersionUID = 1L;

    public enum Item {
        /** The message flags. */
        FLAGS,
        /** The header and the server's internal date. */
        ENVELOPE,
        /** The whole message, parsed into its MIME parts. */
        BODY
    }
}
