/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.kernel.storage;

import com.alipay.cloudengine.kernel.spi.artifact.ArtifactFS;
import com.alipay.cloudengine.kernel.spi.artifact.ArtifactFSEntry;
import com.alipay.cloudengine.kernel.spi.artifact.ArtifactIdentity;
import com.alipay.cloudengine.kernel.spi.artifact.ArtifactStorage;
import com.alipay.cloudengine.kernel.spi.artifact.ArtifactStorageFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/** Artifact storage over the exploded application directory itself. */
public class DirectoryArtifactStorageFactory implements ArtifactStorageFactory {
    @Override
    public ArtifactStorage create(final File location, ArtifactIdentity identity) {
        return new ArtifactStorage() {
            @Override
            public ArtifactFS getArtifactFS() {
                return new DirectoryFS(location);
            }
        };
    }

    static class DirectoryFS implements ArtifactFS {
        private final File file;

        DirectoryFS(File file) {
            this.file = file;
        }

        @Override
        public File getFile() {
            return file;
        }

        @Override
        public ArtifactFSEntry getEntry(String name) {
            final File entry = new File(file, name);
            return new ArtifactFSEntry() {
                @Override
                public boolean exists() {
                    return entry.exists();
                }

                @Override
                public InputStream getInputStream() {
                    try {
                        return new FileInputStream(entry);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }

                @Override
                public OutputStream getOutputStream() {
                    try {
                        entry.getParentFile().mkdirs();
                        return new FileOutputStream(entry);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }

                @Override
                public ArtifactFS getArtifactFS() {
                    return new DirectoryFS(entry);
                }
            };
        }
    }
}
