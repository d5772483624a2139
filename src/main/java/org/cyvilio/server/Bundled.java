/*
 * Holds the bundled firmware assets, each paired with its expected SHA-256 digest written as
 * lowercase hex.
 */
package org.cyvilio.server;

// Bundled firmware blobs
final class Bundled {

    /**
     * The private constructor means the class only carries the static table and is never
     * instantiated.
     */
    private Bundled() {}

    // asset path -> expected sha256 hex
    static final String[][] FIRMWARE = {
            {"own/fw_rsp1.bin",
                    "49bbd1b3b96b95a5ddf0b651f2fc5131e4f6663d6f1eaac78c2b7b4bfa20fa51"},
            {"own/fw_common.bin",
                    "0508cc6076482dd41f5356016b2abe9e8ba6a07f9bc66f86978ccaa1e8f153bb"},
            {"own/fw_rspduo.bin",
                    "126c97758d599c57546277c481ff673fbf394331b4fb8a82802da3a912e160bb"},
            {"own/manifest.sha256",
                    "6d454824af000989e53a7fbf616df3845dab217c245d972c8fe5b009a3dbc41c"},
    };
}
