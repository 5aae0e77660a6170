/*
 * Holds how a track's samples are encrypted: a mode, a key, and counts of encrypted and clear
 * blocks, all fixed at construction.
 */
package extractor;

/** How the samples of a track are encrypted. */
public final class CryptoInfo {

    public final int cryptoMode;
    public final byte[] encryptionKey;
    public final int encryptedBlocks;
    public final int clearBlocks;

    public CryptoInfo(int cryptoMode, byte[] encryptionKey, int encryptedBlocks, int clearBlocks) {
        this.cryptoMode = cryptoMode;
        // The array is kept as given, so later changes by the caller show through here.
        this.encryptionKey = encryptionKey;
        this.encryptedBlocks = encryptedBlocks;
        this.clearBlocks = clearBlocks;
    }
}
