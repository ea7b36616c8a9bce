// Stand-in for the image feature library's message imgfeature.DedupTag: an image's three de-duplication hashes.
package imgfeature;

public final class DedupTag {
    public final Long hash0;
    public final Long hash1;
    public final Long hash2;

    public DedupTag(Long hash0, Long hash1, Long hash2) {
        this.hash0 = hash0;
        this.hash1 = hash1;
        this.hash2 = hash2;
    }
}
