// Stand-in for the image feature library's message imgfeature.Features: the features computed for one image.
package imgfeature;

public final class Features {
    public final DedupTag dedup;

    public Features(DedupTag dedup) {
        this.dedup = dedup;
    }
}
