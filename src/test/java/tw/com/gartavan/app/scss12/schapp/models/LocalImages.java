package tw.com.gartavan.app.scss12.schapp.models;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.HttpUrlFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps the pictures the app loads through Glide on the school-server stand-in: some screens name
 * an outside picture host in their code (book covers, for one), and a test must not call it. A
 * picture of any other host than 127.0.0.1 fails at once, as it does offline (the screens then
 * show their default picture); the stand-in's pictures load as usual.
 */
public final class LocalImages {
    private LocalImages() {
    }

    /** Installs the rule in the app's Glide (call it before the screen starts). */
    public static void only(Context context) {
        // replace drops the loaders already registered for this model and data pair, so no other
        // loader can take the URL.
        Glide.get(context).getRegistry().replace(GlideUrl.class, InputStream.class, new ModelLoaderFactory<GlideUrl, InputStream>() {
            @Override
            public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory factory) {
                return new Loader();
            }

            @Override
            public void teardown() {
            }
        });
    }

    private static final class Loader implements ModelLoader<GlideUrl, InputStream> {
        @Override
        public LoadData<InputStream> buildLoadData(GlideUrl url, int width, int height, Options options) {
            // The URL itself serves as the load's cache key.
            return new LoadData<>(url, new Fetcher(url));
        }

        @Override
        public boolean handles(GlideUrl url) {
            // Every URL is claimed; the host test happens at fetch time.
            return true;
        }
    }

    private static final class Fetcher implements DataFetcher<InputStream> {
        private final GlideUrl url;
        private final HttpUrlFetcher local;

        Fetcher(GlideUrl url) {
            this.url = url;
            // A delegate is built for every URL with a timeout of 2500 milliseconds, but it opens
            // nothing until loadData passes the call on.
            this.local = new HttpUrlFetcher(url, 2500);
        }

        @Override
        public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
            if ("127.0.0.1".equals(Uri.parse(url.toStringUrl()).getHost())) {
                local.loadData(priority, callback);
            } else {
                callback.onLoadFailed(new IOException("not the stand-in: " + url.toStringUrl()));
            }
        }

        @Override
        public void cleanup() {
            local.cleanup();
        }

        @Override
        public void cancel() {
            local.cancel();
        }

        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @Override
        public DataSource getDataSource() {
            // Reported as a remote source whichever way the fetch went.
            return DataSource.REMOTE;
        }
    }
}
