/*
 * Holds the numbering for a binary message protocol: negative result codes, one-byte message type
 * values, separate value sets for IME, bundle-variable and bundle-message types, status codes,
 * size limits and a per-type minimum length table. Nothing here runs except the static
 * initializer, which fills MIN_MESSAGE_LENGTH when the class is first loaded; every other member
 * is a compile-time constant. Several sets reuse the same small numbers, so a value only means
 * something together with the set it belongs to.
 */
package com.brimevo;

/**
 * @hide
 **/
public class PacketConstants {
    // Always increment this when making incompatible changes to wire format
    public static final byte PACKET_VERSION = 1;

    /**
     * The five result codes are the distinct negatives -1 to -5, so none equals a count or length
     * of zero or more; UNKNOWN_BUNDLE_MESSAGE_TYPE further down uses -10, outside this run.
     */
    public static final int UNKNOWN_MESSAGE_TYPE = -4;
    public static final int BAD_PACKET = -1;
    public static final int DISCONNECTED = -5;
    public static final int BUFFER_TOO_SMALL = -2;
    public static final int PACKET_TOO_SHORT = -3;

    /**
     * ANDing an int with this mask keeps only its upper 16 bits; both bundle markers below have
     * zero in their lower 16 bits, so a masked value can be compared with a marker directly.
     */
    static final int BUNDLE_MESSAGE_MARK_CHECKER = 0xffff0000;
    static final int UNKNOWN_BUNDLE_MESSAGE_TYPE = -10;

    static final int BUNDLE_MESSAGE_MARKER_INTERNAL = 0x00FB0000;
    static final int BUNDLE_MESSAGE_MARKER_EXTERNAL = 0x03E90000;

    /**
     * Keeps the lowest 8 bits, giving a value in 0..255.
     */
    static final int BUNDLE_MESSAGE_TYPE_CHECKER = 0xff;

    public static final byte MT_CONFIGURE = 0;
    public static final byte MT_KEYEVENT = 2;
    static final byte MT_MOTIONEVENT = 3;
    static final byte MT_SHOWIME = 5;
    static final byte MT_HIDEIME = 6;

    /**
     * IME sub-types reuse numbers from the top-level message types (2 is also MT_KEYEVENT, 11 is
     * also MT_START_VOICE), so they cannot be told apart from those by value alone.
     */
    static final byte MT_IME_SET_COMPOSING_TEXT = 2;
    static final byte MT_IME_COMMIT_TEXT = 3;
    static final byte MT_IME_DELETE_SURROUNDING_TEXT = 4;
    static final byte MT_IME_BEGIN_BATCH_EDIT = 5;
    static final byte MT_IME_COMMIT_COMPLETION = 6;
    static final byte MT_IME_END_BATCH_EDIT = 7;
    static final byte MT_IME_FINISH_COMPOSING_TEXT = 8;
    static final byte MT_IME_REQUEST_CURSOR_UPDATES = 9;
    static final byte MT_IME_SET_COMPOSING_REGION = 10;
    static final byte MT_IME_SET_SELECTION = 11;
    static final byte MT_IME_GET_TEXT_BEFORE_CURSOR = 12;
    static final byte MT_IME_GET_TEXT_AFTER_CURSOR = 13;
    static final byte MT_IME_GET_CURSOR_CAPS_MODE = 14;
    static final byte MT_IME_GET_EXTRACTED_TEXT = 15;
    static final byte MT_IME_GET_SELECTED_TEXT = 16;

    static final byte MT_START_VOICE = 11;
    static final byte MT_STOP_VOICE = 12;
    static final byte MT_VOICE_CONFIG = 13;
    static final byte MT_VOICE_PACKET = 14;
    static final byte MT_STRING = 15;
    public static final byte MT_INTENT = 16;

    static final byte MT_COMPLETION_INFO = 17;
    static final byte MT_IME_MESSAGE = 18;
    static final byte MT_INTERACTIVE = 19;
    public static final byte MT_PING = 20;
    public static final byte MT_PONG = 21;

    /**
     * The reply types 22 to 26 pair one-to-one, in the same order, with the five IME query types
     * 12 to 16 above.
     */
    static final byte MT_REPLY_GET_TEXT_BEFORE_CURSOR = 22;
    static final byte MT_REPLY_GET_TEXT_AFTER_CURSOR = 23;
    static final byte MT_REPLY_GET_CURSOR_CAPS_MODE = 24;
    static final byte MT_REPLY_GET_EXTRACTED_TEXT = 25;
    static final byte MT_REPLY_GET_SELECTED_TEXT = 26;

    public static final int INPUT_MODE_VIRTUAL_REMOTE = 3;
    public static final int INPUT_MODE_OBSOLETE_0 = 0;
    public static final int INPUT_MODE_OBSOLETE_1 = 1;
    public static final int INPUT_MODE_OBSOLETE_2 = 2;

    /**
     * Multi-packet assets can be transferred by first transferring an ASSET_HEADER packet, then a
     * series of ASSET_DATA packets, and finally an ASSET_FOOTER packet.
     */
    static final byte MT_ASSET_HEADER = 32;

    static final byte MT_ASSET_FOOTER = 33;

    static final byte MT_ASSET_DATA = 34;

    /**
     * Asset metadata: original filename of the asset item.
     */
    public static final String ASSET_METADATA_FILENAME = "filename";

    public static final String ASSET_TYPE_BUGREPORT_DATA = "bugreport/data";
    public static final String ASSET_TYPE_BUGREPORT_SCREENSHOT
            = "bugreport/screenshot";

    public static final int ASSET_COMPLETED = 0;
    // Mark transfer as aborted before reaching to the footer
    public static final int ASSET_ABORTED = 1;

    /** Bundle containing key-value pairs. */
    static final byte MT_BUNDLE = 35;

    /** A byte.
     */
    static final byte MT_BUNDLE_VARIABLE_BYTE = 0;

    /** A short
     */
    static final byte MT_BUNDLE_VARIABLE_SHORT = 1;

    /** An integer.
     */
    static final byte MT_BUNDLE_VARIABLE_INTEGER = 2;

    /** A long.
     */
    static final byte MT_BUNDLE_VARIABLE_LONG = 3;

    /** A float.
     */
    static final byte MT_BUNDLE_VARIABLE_FLOAT = 4;

    /** A boolean.
     */
    static final byte MT_BUNDLE_VARIABLE_BOOLEAN = 5;

    /**
     * A string.
     */
    static final byte MT_BUNDLE_VARIABLE_STRING = 6;

    /**
     * 0x7f is 127, the largest positive byte and far above MAX_MESSAGE_TYPE, so indexing
     * MIN_MESSAGE_LENGTH with it would throw ArrayIndexOutOfBoundsException.
     */
    static final byte MT_SHOW_IME_MARKER = (byte) 0x7f;

    static final byte MT_DEVELOPER_STATUS = 27;

    /** Bug report status reporting to the client */
    static final byte MT_BUGREPORT_STATUS = 30;

    static final byte MT_TAKE_BUGREPORT = 28;

    static final byte MT_CANCEL_BUGREPORT = 29;

    public static final int BUG_REPORT_STATUS_STARTED = 0;
    public static final int BUG_REPORT_STATUS_FAILED = 1;
    public static final int BUG_REPORT_STATUS_TRANSMITTING = 2;
    public static final int BUG_REPORT_STATUS_COMPLETED = 3;
    public static final int BUG_REPORT_STATUS_CANCELLED = 4;

    /**
     * Replies to a configure request: 9 and 10 report a version mismatch, 7 and 8 are success and
     * failure; all four get entries in MIN_MESSAGE_LENGTH.
     */
    static final byte MT_PACKET_VERSION_TOO_HIGH = 9;
    static final byte MT_PACKET_VERSION_TOO_LOW = 10;
    public static final byte MT_CONFIGURE_SUCCESS = 7;
    public static final byte MT_CONFIGURE_FAILURE = 8;

    /**
     * Describing device capabilities
     */
    static final byte MT_CAPABILITIES = 36;

    public static final int HEADER_SIZE = 4;
    public static final int PAYLOAD_SIZE_OFFSET = 2;

    // Maximum payload size in packet: 64k + 3
    static final int MAX_PACKET_SIZE = (1 << 16) + 3;

    static final int MAX_STRING_LENGTH = 1024;

    static final int MAX_INTENT_LENGTH = 2048;

    static final short BM_S_HELLO = 1;
    static final short BM_C_HELLO = 2;
    static final short BM_S_HELLO2 = 3;
    static final short BM_C_CURRENT_ID = 4;

    /**
     * Equal to the highest bundle message number, BM_C_CURRENT_ID (4).
     */
    static final int MAX_BUNDLE_MESSAGE_TYPE =  4;

    /**
     * Tied to MT_CAPABILITIES (36), which sizes MIN_MESSAGE_LENGTH; a message type above 36 could
     * not index that table unless this bound grows with it.
     */
    static final byte MAX_MESSAGE_TYPE = MT_CAPABILITIES;

    static final int MAX_SUPPORTED_POINTERS = 32;
    static final int MAX_SUPPORTED_TOUCHES = 240;

    static final int CONFIG_FAILURE_UNKNOWN = 0;
    static final int CONFIG_FAILURE_INVALID_SIZE = 1;
    static final int CONFIG_FAILURE_INVALID_INPUT_TYPE = 2;
    static final int CONFIG_FAILURE_TOO_MANY_POINTERS = 4;


    /**
     * One slot per type value 0..MAX_MESSAGE_TYPE, 37 in all, indexed directly by the type byte;
     * slots the static block leaves unset stay 0.
     */
    static final short[] MIN_MESSAGE_LENGTH = new short[MAX_MESSAGE_TYPE + 1];

    // set default minimal message lengths
    static {
        // Only nine types get an entry; every other type, such as the IME, voice, asset and bundle
        // messages, keeps the default minimum of 0, and the explicit zeros for show/hide IME and
        // configure success change nothing.
        MIN_MESSAGE_LENGTH[MT_CONFIGURE] = 12;
        MIN_MESSAGE_LENGTH[MT_KEYEVENT] = 16;
        MIN_MESSAGE_LENGTH[MT_MOTIONEVENT] = 5;
        MIN_MESSAGE_LENGTH[MT_SHOWIME] = 0;
        MIN_MESSAGE_LENGTH[MT_HIDEIME] = 0;
        MIN_MESSAGE_LENGTH[MT_CONFIGURE_SUCCESS] = 0;
        MIN_MESSAGE_LENGTH[MT_CONFIGURE_FAILURE] = 4;
        MIN_MESSAGE_LENGTH[MT_PACKET_VERSION_TOO_HIGH] = 1;
        MIN_MESSAGE_LENGTH[MT_PACKET_VERSION_TOO_LOW] = 1;
    }
}
