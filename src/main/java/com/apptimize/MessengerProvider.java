/*
 * Supplies the messenger held by the service client. A static block unmasks the error text logged
 * when that messenger is missing.
 */
package com.apptimize;

import android.os.Messenger;

class MessengerProvider extends ConfigVersion<Messenger> {
    final ApptimizeService service;
    /**
     * Error text logged when the service client has no messenger.
     */
    private static final String NULL_MESSENGER_LOG;

    // Decodes the XOR-masked string constant
    static {
        char[] chars = "".toCharArray();
        int pos = 0;
        while (pos < chars.length) {
            int key;
            // Key index cycles through five values by position, so the fifth and tenth characters
            // use the same key.
            switch (pos % 5) {
                case 0:
                    key = 108;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 58;
                    break;
                case 3:
                    key = 37;
                    break;
                default:
                    key = 93;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
            pos++;
        }
        // Interned so the constant shares storage with equal strings.
        NULL_MESSENGER_LOG = new String(chars).intern();
    }

    MessengerProvider(ApptimizeService service) {
        this.service = service;
    }

    @Override
    public Messenger compute() {
        // A null messenger is logged as an error but still returned, so callers must check for
        // null.
        Messenger result = Apptimize.getServiceClient().getMessenger();
        if (null == result) {
            ApptimizeLog.error(ApptimizeService.TAG, NULL_MESSENGER_LOG);
        }
        return result;
    }
}
