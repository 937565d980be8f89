package net.cyvolor.iam.data.network;

import android.content.Context;
import android.text.TextUtils;

import net.cyvolor.iam.data.AssetUtils;
import net.cyvolor.iam.data.error.UntrustedSiteException;
import net.cyvolor.iam.state.ErrorState;
import net.serverdata.connectid.R;

/**
 * Error sites
 */
public class ErrorPageLoader {
    /**
     * The site untrusted page template
     */
    private static String siteUntrustedPage;

    /**
     * Each template is read from assets once, then cached for the process.
     */
    private static String siteUnavailablePage;

    private static String siteTimedOutPage;

    private static String siteUnknownPage;

    private static String licencesPage;

    /**
     * One lock guards every lazy load, so pages are rendered one at a time.
     */
    private static final Object lock = new Object();

    /**
     * Return the site untrusted template with substitutions
     *
     * @param context The context
     * @param failingUrl The URL that failed
     * @param error The site certificate data
     * @return A response
     */
    public static String getSiteUntrustedPage(final Context context, final String failingUrl, final UntrustedSiteException error) {
        // The template is cached, but substitution runs on every call, so the cached copy keeps
        // its placeholders.
        synchronized (lock) {
            if (siteUntrustedPage == null) {
                siteUntrustedPage = AssetUtils.readTextAsset(context, "local/siteUntrusted.html");
            }

            final String placeholder = context.getString(R.string.site_untrusted);
            // The failing URL is HTML-encoded once and reused for both the reload link and the
            // message.
            final String encodedUrl = TextUtils.htmlEncode(failingUrl);
            // All certificate fields are HTML-encoded before insertion.
            return siteUntrustedPage.replace("@subjectHash@", TextUtils.htmlEncode(error.getSubjectHash()))
                    .replace("@reloadUrl@", encodedUrl)
                    .replace("@placeholder@", placeholder.replace("@failingUrl@", encodedUrl))
                    .replace("@issuer@", TextUtils.htmlEncode(error.getIssuer()))
                    .replace("@subject@", TextUtils.htmlEncode(error.getSubject()))
                    .replace("@expiryDate@", TextUtils.htmlEncode(error.getExpiryDate()));
        }
    }

    /**
     * Return the site unavailable template with substitutions
     *
     * @param context The context
     * @param failingUrl The URL that failed
     * @param errorState The error state
     *
     * @return A response
     */
    public static String getSiteUnavailablePage(final Context context, final String failingUrl, final ErrorState errorState) {
        synchronized (lock) {
            if (siteUnavailablePage == null) {
                siteUnavailablePage = AssetUtils.readTextAsset(context, "local/siteUnavailable.html");
            }

            final String placeholder = context.getString(R.string.site_unavailable);
            String substitutedText = siteUnavailablePage.replace("@placeholder@",
                    placeholder.replace("@failingUrl@", TextUtils.htmlEncode(failingUrl)));

            final Throwable exception = errorState.getError();

            // The details section has three forms: "type: message", "type: no details" when the
            // message is null, or only "no details" when there is no exception.
            if (exception != null) {
                final String message = exception.getMessage();
                final String type = exception.getClass().getName();

                if (message != null) {
                    substitutedText = substitutedText.replace("@details@", TextUtils.htmlEncode(type + ": " + exception.getMessage()));
                } else {
                    substitutedText = substitutedText.replace("@details@", TextUtils.htmlEncode(type) + ": " + context.getString(R.string.no_details_provided));
                }
            } else {
                substitutedText = substitutedText.replace("@details@", context.getString(R.string.no_details_provided));
            }

            return substitutedText;
        }
    }


    /**
     * Return the site timed out template with substitutions
     *
     * @param context The context
     * @param failingUrl The URL that failed
     *
     * @return A response
     */
    public static String getSiteTimedOutPage(final Context context, final String failingUrl) {
        synchronized (lock) {
            if (siteTimedOutPage == null) {
                siteTimedOutPage = AssetUtils.readTextAsset(context, "local/siteTimedOut.html");
            }

            final String placeholder = context.getString(R.string.site_timed_out);
            return siteTimedOutPage.replace("@placeholder@",
                    placeholder.replace("@failingUrl@", TextUtils.htmlEncode(failingUrl)));
        }
    }


    /**
     * Return the unknown site template with substitutions
     *
     * @param context The context
     * @param failingUrl The URL that failed
     *
     * @return A response
     */
    public static String getSiteUnknownPage(final Context context, final String failingUrl) {
        synchronized (lock) {
            if (siteUnknownPage == null) {
                siteUnknownPage = AssetUtils.readTextAsset(context, "local/siteUnknown.html");
            }

            final String placeholder = context.getString(R.string.site_unknown);
            return siteUnknownPage.replace("@placeholder@",
                    placeholder.replace("@failingUrl@", TextUtils.htmlEncode(failingUrl)));
        }
    }


    /**
     * Return the software licence page
     *
     * @param context The context
     * @param failingUrl The URL that failed
     *
     * @return A response
     */
    public static String getLicencesPage(final Context context, final String failingUrl) {
        synchronized (lock) {
            if (licencesPage == null) {
                licencesPage = AssetUtils.readTextAsset(context, "local/licences.html");
            }

            // Returned as stored. failingUrl is not used.
            return licencesPage;
        }
    }
}
