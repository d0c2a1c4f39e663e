/*
 * Holds one reusable Path and refills it from a pluggable PathProvider; rebuildPath always clears
 * it first, so with no provider or a null result the path stays empty.
 */
package app.clip;

import android.graphics.Path;

public class PathHolder {
    protected final Path path = new Path();
    private PathProvider provider = null;

    public Path getPath() {
        return path;
    }

    public void setProvider(PathProvider provider) {
        this.provider = provider;
    }

    public void rebuildPath(int width, int height) {
        path.reset();
        Path pp = null;
        if (provider != null) {
            // rebuild the path
            pp = provider.buildPath(width, height);
        }
        if (pp != null) {
            path.set(pp);
        }
    }

    public interface PathProvider {
        Path buildPath(int width, int height);
    }
}
