/*
 * Fragment that displays one clip: its title in a bundled font, a preview image over a progress
 * bar, and a player chosen from the clip address. setClip starts playback and reports it to the
 * server. It runs at creation only for pager position 0, and otherwise when setUserVisibleHint
 * marks the page visible. Hiding the page stops the video or blanks the web view and drops those
 * references. save downloads the clip to an app folder on external storage and returns its file
 * URI or "0"; the save and share buttons both rely on it.
 */
package com.ixmerex.clip;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

/* Clip View */
public class ClipView extends Fragment {

    /**
     * Root view kept so the click listeners, whose own parameter shadows this name, can reach the
     * buttons through ClipView.this.view.
     */
    private View view;
    private String postCode;
    private String title;
    /**
     * Full clip address built in onCreateView; setClip picks the player from it and save downloads
     * from it.
     */
    private String clip;
    private ImageView imageView;
    private ProgressBar progressBar;
    /**
     * Non-null only while a player is active; setUserVisibleHint resets the video, controller and
     * web view fields to null when the page is hidden.
     */
    private VideoView videoView = null;
    private MediaController mediaController = null;
    private WebView webView = null;
    /**
     * Last value returned by save during a share, either a file URI string or "0".
     */
    private String uri;

    /* Create View */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.view_list_item, container, false);

        postCode = getArguments().getString("pc");
        title = getArguments().getString("ti");
        // Values not starting with "https" are taken as paths on the site and get its base address
        // prepended; full https addresses pass unchanged.
        clip = ((getArguments().getString("cl").startsWith("https")) ? "" : "https://www.clipfeed.example") + getArguments().getString("cl");

        try {
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/YanoneKaffeesatz-Regular.ttf");
            TextView ti = view.findViewById(R.id.ti);
            ti.setTypeface(typeface);
            ti.setText(title);
            imageView = view.findViewById(R.id.im);
            // The image path is always prefixed with the site address, and a "?" plus the value of
            // Util.getRandom() is appended to the request.
            Picasso.get().load("https://www.clipfeed.example" + getArguments().getString("im") + "?" + Util.getRandom()).into(imageView);
            progressBar = view.findViewById(R.id.pb);

            // Only the first page of a pager starts its clip here; other pages wait for
            // setUserVisibleHint, so pages the pager builds ahead of time stay idle.
            if (getArguments().getInt("po") == 0) {
                setClip();
            }

            /* Save Clip */
            view.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button stays disabled for the whole download and is re-enabled
                    // afterwards, even after a failure, since exceptions are caught before that
                    // line.
                    ClipView.this.view.findViewById(R.id.save).setEnabled(false);
                    try {
                        // save returns "0" when the folder cannot be made or the download fails,
                        // and a file URI otherwise.
                        if (save().equals("0")) {
                            Toast.makeText(getContext(), R.string.errorSave, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getContext(), R.string.successSave, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                    }
                    ClipView.this.view.findViewById(R.id.save).setEnabled(true);
                }
            });

            /* Share Clip */
            view.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClipView.this.view.findViewById(R.id.share).setEnabled(false);
                    try {
                        // Sharing downloads the clip again as a new timestamped file and attaches
                        // that local file through the app's FileProvider.
                        uri = save();
                        if (uri.equals("0")) {
                            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                            // The text holds the title, the shareText string and a store link
                            // built from this app's package name.
                            intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + getResources().getString(R.string.shareText) + "https://" + "play." + "google." + "com" + "/" + "store" + "/" + "apps" + "/" + "details" + "?" + "id" + "=" + getContext().getPackageName());
                            // The file URI from save is turned back into a path and wrapped as a
                            // content URI under the authority package name plus ".fileprovider",
                            // which must match a provider declared for the app.
                            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", new File(Uri.parse(uri).getPath())));
                            startActivity(Intent.createChooser(intent, getResources().getString(R.string.app_name)));
                        }
                    } catch (Exception e) {
                        Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                    }
                    ClipView.this.view.findViewById(R.id.share).setEnabled(true);
                }
            });
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
        }
        return view;
    }

    /* Set Clip */
    private void setClip() {
        try {
            // The preview image and progress bar are shown again each time playback starts, and
            // stay until the chosen player reports it is ready.
            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            /* GIF */
            if (clip.contains(".gif")) {
                String source = "<!DOCTYPE html>";
                source += "<html>";
                source += "<head>" + "<style type=\"text/css\">body{margin:auto;text-align:center;}img{max-width:100%;}</style>" + "</head>";
                // htmlEncode escapes quotes and angle brackets in the address so it cannot end the
                // src attribute early.
                source += "<body>" + "<img src=\"" + TextUtils.htmlEncode(clip) + "\">" + "</body>";
                source += "</html>";
                webView = view.findViewById(R.id.cl_wv);
                webView.setBackgroundColor(Color.TRANSPARENT);

                /* WebView Client */
                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        imageView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        // The null check is needed because hiding the page sets webView to null
                        // while a load may still finish.
                        if (webView != null) {
                            webView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return false;
                    }
                });
                webView.setWebChromeClient(new WebChromeClient());
                // Cache and history are cleared before each load, and setClip runs again each time
                // the page becomes visible.
                webView.clearCache(true);
                webView.clearHistory();
                // loadData renders the HTML string directly; the address inside is always
                // absolute, so no base URL is needed.
                webView.loadData(source, "text/html", "UTF-8");
            } else {
                /* mp4 */
                if (clip.startsWith("https://www.clipfeed.example") || clip.contains(".mp4")) {
                    videoView = view.findViewById(R.id.cl_mp4);
                    mediaController = new MediaController(getContext());
                    mediaController.setAnchorView(videoView);
                    videoView.setMediaController(mediaController);
                    videoView.setVideoURI(Uri.parse(clip));

                    /* VideoView Prepared */
                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            // Looping makes the clip replay until the page is hidden, where
                            // stopPlayback ends it; the placeholder is removed only once the
                            // player is prepared.
                            mediaPlayer.setLooping(true);
                            imageView.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            videoView.start();
                        }
                    });
                    videoView.setVisibility(View.VISIBLE);
                } else {
                    /* Iframe */
                    String source = "<!DOCTYPE html>";
                    source += "<html>";
                    source += "<head>" + "<style type=\"text/css\">body{margin:auto;text-align:center;}iframe{width:100%;height:95%;margin:0;padding:0;border:0;}</style>" + "</head>";
                    source += "<body>" + "<iframe src=\"" + TextUtils.htmlEncode(clip) + "\" frameborder=\"0\" allowfullscreen>" + "</iframe>" + "</body>";
                    source += "</html>";
                    webView = view.findViewById(R.id.cl_wv);
                    webView.setBackgroundColor(Color.TRANSPARENT);

                    /* WebView Client */
                    webView.setWebViewClient(new WebViewClient() {

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            imageView.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            if (webView != null) {
                                webView.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            return false;
                        }
                    });
                    webView.setWebChromeClient(new WebChromeClient());
                    // JavaScript is turned on only in this branch, for the embedded page; the GIF
                    // branch leaves the web view's default setting.
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.clearCache(true);
                    webView.clearHistory();
                    webView.loadData(source, "text/html", "UTF-8");
                }
            }

            // After any player is set up, a request with "on" = "2", the user id and the post code
            // goes to the same endpoint. Its reply is ignored, and any failure here or above is
            // swallowed silently.
            JSONArray parameters = new JSONArray();
            parameters.put(parameters.length(), Network.addParameter("on", "2"));
            parameters.put(parameters.length(), Network.addParameter("uid", Util.getUserId(getContext())));
            parameters.put(parameters.length(), Network.addParameter("pc", postCode));
            Network.get(getContext(), "https://www.clipfeed.example/android/clip/ajax.jsp", parameters);
        } catch (Exception ignored) {

        }
    }

    /* Save */
    private String save() {
        String result = "0";
        try {
            // The target folder is named after the app_name string under the external storage
            // root. It is reused if it exists and created otherwise; a failed creation makes save
            // return "0" without downloading.
            File file = new File(Environment.getExternalStorageDirectory(), getContext().getResources().getString(R.string.app_name));
            if (file.exists() || file.mkdirs()) {
                HttpURLConnection connection = (HttpURLConnection) new URL(clip).openConnection();
                connection.setRequestMethod("GET");
                connection.setDoOutput(false);
                connection.connect();
                // The name is the current time in milliseconds plus everything from the clip's
                // last dot: at time 1234, a clip ending "clip.mp4" becomes "1234.mp4". Saves made
                // at different milliseconds therefore get different files.
                file = new File(file, System.currentTimeMillis() + clip.substring(clip.lastIndexOf(".")));
                // try-with-resources closes both streams and finally disconnects, whether the copy
                // finishes or throws.
                try (FileOutputStream fileOutputStream = new FileOutputStream(file);
                     InputStream inputStream = connection.getInputStream()) {
                    byte[] fileBuffer = new byte[1024];
                    int bufferLength;
                    // read returns -1 at the end of the stream, which ends the loop; chunks of up
                    // to 1024 bytes are written as they are read.
                    while ((bufferLength = inputStream.read(fileBuffer)) > 0) {
                        fileOutputStream.write(fileBuffer, 0, bufferLength);
                    }
                } finally {
                    connection.disconnect();
                }
                try {
                    // The broadcast asks the media scanner to index the new file. From KitKat on,
                    // a single-file scan is requested; older releases get a mounted broadcast. A
                    // failure here is ignored and does not change the result.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(Uri.fromFile(file));
                        getContext().sendBroadcast(intent);
                    } else {
                        getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(file)));
                    }
                } catch (Exception ignored) {

                }
                // Reached only after a complete copy; any earlier exception leaves result as "0".
                result = Uri.fromFile(file).toString();
            }
        } catch (Exception ignored) {

        }
        return result;
    }

    /* User Visible Hint */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isVisible is false until the fragment is added with a view, so hints delivered before
        // onCreateView do nothing; position 0 is covered by the call in onCreateView instead.
        if (isVisible()) {
            if (isVisibleToUser) {
                setClip();
            } else {
                try {
                    if (videoView != null) {
                        // Stopping and nulling the references means the next time the page is
                        // shown, setClip builds a new controller and listener.
                        videoView.stopPlayback();
                        videoView = null;
                        mediaController = null;
                    }
                    if (webView != null) {
                        webView.stopLoading();
                        webView.clearCache(true);
                        webView.clearHistory();
                        // Loading an empty page replaces the GIF or iframe content. The field is
                        // then cleared, so the onPageFinished for this blank load skips the
                        // visibility call.
                        webView.loadData("<!DOCTYPE html><html><body></body></html>", "text/html", "UTF-8");
                        webView = null;
                    }
                } catch (Exception ignored) {

                }
            }
        }
    }
}
