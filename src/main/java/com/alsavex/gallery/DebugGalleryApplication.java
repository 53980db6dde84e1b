package com.alsavex.gallery;

/**
 * The Application named in the manifest: the debug, player-only build of GalleryApplication.
 */
public class DebugGalleryApplication extends GalleryApplication {
    // The keys whose readers need a value; the servers are on this machine.
    static final String PROPERTIES =
            "AWS_HOST=127.0.0.1\n"
            + "TL_SERVICE_PORT=8089\n"
            + "BACKEND_SERVICE_PORT=\n"
            + "AWS_IDENTITY_POOL_ID=us-east-1:00000000-0000-0000-0000-000000000000\n"
            + "AWS_DYNAMO_DB_FEEDBACK_TABLE_NAME=Feedback\n"
            + "GOOGLE_PROJECT_NUMBER=0\n";

    public DebugGalleryApplication() {
        super(true, PROPERTIES, R.raw.experiments_spec, true, R.drawable.ic_launcher, 0);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        onCreateDone();
    }
}
