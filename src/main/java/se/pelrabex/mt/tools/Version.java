package se.pelrabex.mt.tools;

/**
 * The version of the application. Its string form, e.g. {@code 5.0.16},
 * {@code 5.0.16 Beta 2} or {@code 5.0.16 RC 1}, is the version name shown to
 * the user.
 */
public final class Version {

    private final int major;
    private final int minor;
    private final int tiny;
    private final boolean beta;
    private final boolean releaseCandidate;
    private final int betaVersion;
    private final int rcVersion;

    /**
     * @param major the major version
     * @param minor the minor version
     * @param tiny the patch level
     * @param beta whether this is a beta release
     * @param releaseCandidate whether this is a release candidate
     * @param betaVersion the number of the beta, used if {@code beta} is set
     * @param rcVersion the number of the release candidate, used if
     * {@code releaseCandidate} is set
     */
    public Version(int major, int minor, int tiny, boolean beta,
            boolean releaseCandidate, int betaVersion, int rcVersion) {
        this.major = major;
        this.minor = minor;
        this.tiny = tiny;
        this.beta = beta;
        this.releaseCandidate = releaseCandidate;
        this.betaVersion = betaVersion;
        this.rcVersion = rcVersion;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(major).append('.').append(minor).append('.').append(tiny);
        if (beta) {
            sb.append(" Beta ").append(betaVersion);
        } else if (releaseCandidate) {
            sb.append(" RC ").append(rcVersion);
        }
        return sb.toString();
    }
}
