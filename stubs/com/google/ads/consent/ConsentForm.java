package com.google.ads.consent;

/**
 * Stand-in for the ad-consent SDK's consent form. The app asks with its own screen
 * (ConsentActivity), so the form is never built.
 */
public class ConsentForm {
}
