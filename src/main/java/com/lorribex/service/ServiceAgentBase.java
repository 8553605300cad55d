/*
 * Sends HTTP requests through Volley for agent subclasses and reports their outcome. The public
 * send overloads pack their arguments into a ServiceRequest and pass it to
 * sendRequest(ServiceRequest). That method checks the URL and reachability, shows a HUD, builds a
 * CustomRequest with success and error listeners, and queues it. A lazily built request queue uses
 * a custom HTTP stack that merges getHeaders into every request, including image downloads through
 * the shared ImageLoader. Those headers are the session token, the API token, per-request extras
 * and app identity headers. Error helpers walk the exception chain to classify a failure as a
 * timeout or connectivity error and turn it into a user message, which goes to the request's
 * callback or to an alert that can offer a retry. The silent flag and headersExtra are agent-wide
 * state that resetDefaults clears after each request ends or exits early, so values set for one
 * request do not outlive it.
 */
package com.lorribex.service;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.lorribex.caching.LruBitmapCache;
import com.lorribex.helpers.AlertHelper;
import com.lorribex.helpers.AppHelper;
import com.lorribex.helpers.CompletionCallback;
import com.lorribex.helpers.ValidationHelper;
import com.lorribex.logging.Logging;
import com.lorribex.reachability.ReachabilityManager;
import com.lorribex.session.Session;
import com.lorribex.session.SessionManager;
import com.lorribex.ui.ActivityHUD;
import com.welsavik.AppController;
import com.welsavik.R;
import com.welsavik.managers.NetworkManager;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

import trikita.log.Log;

public abstract class ServiceAgentBase {

  /**
   * Used both as the log tag and as the fallback request tag when addToRequestQueue gets no tag.
   */
  private static final String TAG = "ServiceAgentBase";

  /**
   * Timeout in milliseconds, used by sendRequest when a ServiceRequest has a timeout of 0 seconds.
   */
  public static final int REQUEST_TIMEOUT_MS = 60000;

  private Context context;
  /**
   * Every request built by sendRequest(ServiceRequest) carries this tag, so passing it to
   * cancelPendingRequests cancels all of them together; being private, it is reachable only inside
   * this class.
   */
  private static final String requestTag = "ServiceAgentRequestTag";
  /**
   * Created on first use by getRequestQueue and then shared by every request and image load of
   * this agent.
   */
  private RequestQueue mRequestQueue;
  private ImageLoader mImageLoader;

  /**
   * When true, suppresses the activity HUD and the error alert for requests on this agent;
   * resetDefaults sets it back to false, and it does not affect the reachability alerts in
   * sendRequest.
   */
  public Boolean silent = false;
  /**
   * Recomputed from the active session each time getHeaders runs and sent under
   * authorizationHeaderField.
   */
  public String headerAuthToken;
  public String headerAPIToken;
  /**
   * The API token header is sent only when both headerAPIToken and headerAPITokenKey are non-null;
   * its value is masked in the request log.
   */
  public String headerAPITokenKey;
  /**
   * Name of the auth header; null or empty drops the auth header entirely, and the "Token: "
   * prefix is added only while it is exactly "Authorization".
   */
  public String authorizationHeaderField = "Authorization";
  /**
   * Per-request extra headers, merged after the tokens in getHeaders so they replace same-named
   * token headers but are themselves replaced by the app headers added later; resetDefaults
   * empties it.
   */
  public HashMap<String, String> headersExtra;

  /**
   * Gates both showing and hiding of the HUD and the activity indicator in sendRequest.
   */
  public Boolean allowRequestActivityMessage;
  /**
   * When false, request errors skip the alert and go straight to the request callback.
   */
  public Boolean allowRequestErrorMessage;

  /* Constructor */
  public ServiceAgentBase(Context context) {
    this.context = context;
    this.headerAuthToken = null;
    this.headerAPIToken = null;
    this.headerAPITokenKey = null;
    // Starts empty rather than null because getHeaders and sendJsonRequest use it without null
    // checks.
    this.headersExtra = new HashMap<String, String>();
    this.allowRequestActivityMessage = true;
    this.allowRequestErrorMessage = true;
  }

  /* Check for Request Queue Object - Create if necessary */
  public RequestQueue getRequestQueue() {
    // Built once and kept for the agent's lifetime; getImageLoader depends on this having run.
    if (mRequestQueue == null) {
      // create a request queue whose stack adds this agent's headers to every request
      AndroidHttpClient client = AndroidHttpClient.newInstance(AppHelper.getUserAgent());
      // performRequest runs for every queued request, so the headers are computed when the request
      // is dispatched, not when it was built.
      CustomHttpClientStack stack = new CustomHttpClientStack(client) {
        @Override
        public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
          // Add the existing headers to the request
          additionalHeaders.putAll(ServiceAgentBase.this.getHeaders());

          byte[] body = request.getBody();
          if (body != null) {
            String s = new String(body);
          }

          return super.performRequest(request, additionalHeaders);

        }
      };
      // All traffic uses this stack, including ImageLoader fetches, so image downloads carry the
      // same auth and app headers.
      mRequestQueue = Volley.newRequestQueue(context, stack);
    }

    return mRequestQueue;
  }

  /* Set up and tear down, for subclasses that keep state of their own */
  public void initialize() {
  }

  public void clear() {
  }

  /* Create the Image Loader (Using the standard ImageLoader class) - Create if necessary */
  public ImageLoader getImageLoader() {
    // Called for its side effect: the loader below reads the mRequestQueue field directly, which
    // is null until getRequestQueue has run.
    getRequestQueue();

    if (mImageLoader == null) {
      // Decoded bitmaps are kept in memory by LruBitmapCache across calls on this agent.
      mImageLoader = new ImageLoader(this.mRequestQueue, new LruBitmapCache());
    }

    return this.mImageLoader;
  }

  /* Add to Request Queue */
  public <T> void addToRequestQueue(Request<T> req, String tag) {
    // set the default tag if tag is empty
    req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);

    getRequestQueue().add(req);
  }

  /**
   * Unlike the two-argument form, this overload overwrites any tag already set on the request.
   */
  public <T> void addToRequestQueue(Request<T> req) {
    // always use the default tag
    req.setTag(TAG);

    getRequestQueue().add(req);
  }

  /**
   * Does nothing before the first request, since the queue is only created on demand.
   */
  public void cancelPendingRequests(Object tag) {
    if (mRequestQueue != null) {
      mRequestQueue.cancelAll(tag);
    }
  }

  /*
   * Get an endpoint URL relative to the individual baseUrl 'R.string.' key that this ServiceAgentBase instance will be responsible for
   */
  public String getEndpointUrl(int baseUrlStringKey, int endpointStringKey) {
    // Resolves the endpoint resource to text, then joins it to the base URL as the String overload
    // does.
    String endpointPath = AppController.contextOfApplication.getResources().getString(endpointStringKey);

    return this.getEndpointUrl(baseUrlStringKey, endpointPath);
  }

  public String getEndpointUrl(int baseUrlStringKey, String endpointPath) {
    // Returns null for a null or empty endpoint, or when the base string is empty; the non-empty
    // check also makes charAt(0) below valid.
    if (endpointPath != null && !endpointPath.isEmpty()) {
      if (!endpointPath.contains("http://") && !endpointPath.contains("https://")) {
        /* Attempt to get the base url given the key */
        String baseUrlPath = AppController.contextOfApplication.getResources().getString(baseUrlStringKey);
        if (baseUrlPath == null || baseUrlPath.isEmpty()) {
          return null;
        }

        // Only a doubled slash is collapsed: base "b/" with "/users" gives "b/users", while base
        // "b" with "users" gives "busers", so one side must carry the slash.
        if (baseUrlPath.charAt(baseUrlPath.length() - 1) == '/' && endpointPath.charAt(0) == '/') {
          endpointPath = endpointPath.substring(1);
        }

        return baseUrlPath + endpointPath;
      } else {
        return endpointPath;
      }
    } else {
      return null;
    }
  }

  /*
   * Helper method for queryString <-> dictionary conversion
   */

  public String mapToQueryString(Map<String, Object> params) {
    StringBuilder result = new StringBuilder();

    // Keys and values are URL-encoded as UTF-8, so a space becomes "+"; a null value yields the
    // bare key, so {a=1, b=null} gives "a=1&b", in the map's iteration order.
    for (String key : params.keySet()) {
      if (result.length() > 0) {
        result.append("&");
      }

      Object value = params.get(key);
      try {
        result.append(URLEncoder.encode(key, "UTF-8"));
        if (value != null) {
          result.append("=");
          result.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
      } catch (Exception e) {
      }
    }

    return result.toString();
  }

  public Map<String, Object> queryStringToMap(String queryString) {
    Map<String, Object> map = new HashMap<String, Object>();

    // Reverses mapToQueryString: "a=1&b" gives {a=1, b=null}; an empty string gives one entry with
    // an empty key and a null value, and a null argument throws.
    String[] props = queryString.split("&");
    for (String prop : props) {
      // Only the text between the first and second "=" is kept as the value, so any further "="
      // must arrive encoded.
      String[] keyValuePair = prop.split("=");
      try {
        String key = URLDecoder.decode(keyValuePair[0], "UTF-8");
        String value = null;
        if (keyValuePair.length > 1) {
          value = URLDecoder.decode(keyValuePair[1], "UTF-8");
        }
        // A repeated key keeps the last value seen.
        map.put(key, value);
      } catch (Exception e) {
      }
    }

    return map;
  }

  /* Reset to Default (Call after each request) */
  private void resetDefaults() {
    // Clears the Content-Type and Accept entries put by sendJsonRequest, along with any other
    // extras, and the silent flag. Both are agent-wide, so this runs once per request: after its
    // callback, or at an early exit.
    this.headersExtra.clear();
    this.silent = false;
  }

  /* Helper Methods */
  public int extractErrorStatusCodeFromError(final Exception error) {
    // Walks the cause chain from the outermost exception; whichever comes first wins, a
    // VolleyError carrying an HTTP response giving its status code or a ServiceError giving its
    // code. A VolleyError without a response is skipped, and a null error or no match returns -1.
    for (Throwable e = error; e != null; e = e.getCause()) {
      if (e instanceof VolleyError) {
        // vendor error
        VolleyError ve = (VolleyError) e;
        if (ve != null && ve.networkResponse != null) {
          return ve.networkResponse.statusCode;
        }
      } else if (e instanceof ServiceError) {
        // ServiceError
        ServiceError se = (ServiceError) e;
        return se.code;
      }
    }

    // not found
    return -1;
  }

  public boolean isTimeoutError(final Exception error) {
    // assert
    boolean timeoutError = (extractErrorStatusCodeFromError(error) == -1001);
    // A code of -1001 found anywhere in the chain counts as a timeout before any type checks.
    if (timeoutError) {
      return true;
    }

    // check exception
    Throwable e1 = error;
    // Unlike the code lookup, the checks below look only at the error and its direct cause, so
    // error must be non-null here.
    Throwable e2 = e1.getCause();

    // assert
    if (e1 instanceof VolleyError) {
      timeoutError = VolleyErrorHelper.isTimeoutError((VolleyError) e1);
      if (timeoutError) {
        return true;
      }
    }

    // assert
    if (e2 instanceof VolleyError) {
      timeoutError = VolleyErrorHelper.isTimeoutError((VolleyError) e2);
      if (timeoutError) {
        return true;
      }
    }

    // custom error
    if (e1 instanceof ServiceError) {
      ServiceError se = (ServiceError) e1;

      // The ServiceError timeout flag is read only on the outermost exception.
      return se.isTimeoutError;
    }

    // (then) not a timeout error
    return false;
  }

  public boolean isConnectivityError(final Exception error) {
    int statusCode = extractErrorStatusCodeFromError(error);

    // Codes 503, -1003, -44, -66 and -77 count as connectivity failures; -44, -66 and -77 are also
    // the codes sendRequest gives its own early-exit errors.
    if (statusCode == 503) {
      // HTTP 503, server is unavailable
      return true;
    } else if (statusCode == -1003) {
      // url wouldn't lookup/ doesn't exist
      return true;
    } else if (statusCode == -44) {
      // url wouldn't lookup/ malformed
      return true;
    } else if (statusCode == -66) {
      // no connection
      return true;
    } else if (statusCode == -77) {
      // server not available
      return true;
    }

    // check exception
    Throwable e1 = error;
    // As in isTimeoutError, only the error and its direct cause are checked by type, and a null
    // error throws here.
    Throwable e2 = e1.getCause();

    // assert
    if (e1 instanceof VolleyError) {
      if (VolleyErrorHelper.isConnectivityError((VolleyError) e1)) {
        return true;
      }
    }

    // assert
    if (e2 instanceof VolleyError) {
      if (VolleyErrorHelper.isConnectivityError((VolleyError) e2)) {
        return true;
      }
    }

    // custom error
    if (e1 instanceof ServiceError) {
      ServiceError se = (ServiceError) e1;

      if (se.isConnectivityError) {
        return true;
      }
    }

    // localized message
    String localizedMessage = e1.getLocalizedMessage();
    // A message equal, ignoring case, to the server-unavailable string also counts, which is the
    // text sendRequest puts in its -77 error.
    if (localizedMessage != null) {
      // server is unavailable
      if (localizedMessage.equalsIgnoreCase(AppController.sharedInstance().getResources().getString(R.string.ERROR_MESG_SERVER_UNAVAILABLE))) {
        return true;
      }
    }

    // (then) not a connectivity error
    return false;
  }

  public String extractErrorMessageFromError(final Exception error, String defaultErrorMessage) {
    // defaultErrorMessage is used only for a null error; otherwise the starting text is the
    // exception's own localized message, which can be null.
    if (error == null) {
      return defaultErrorMessage;
    }

    // local/default error message
    String message = error.getLocalizedMessage();

    // Order matters: a connectivity error reports as server unavailable even if it also looks like
    // a timeout, and VolleyErrorHelper's text is used only when neither check matches.
    if (this.isConnectivityError(error)) {
      // check connectivity errors first, and show the server network unavailable error
      message = AppController.sharedInstance().getResources().getString(R.string.ERROR_MESG_SERVER_UNAVAILABLE);
    } else if (this.isTimeoutError(error)) {
      // check timeout errors next
      message = AppController.currentContext.getResources().getString(R.string.ERROR_MESG_TIMEOUT);
    } else if (error instanceof VolleyError) {
      // finally, convert server/volley errors and get the supplied error message
      String volleyErrorMessage = VolleyErrorHelper.getMessage(error, null);
      if (volleyErrorMessage != null) {
        message = volleyErrorMessage;
      }
    }

    return message;
  }

  public void logErrorMessage(String sourceLogTag, final Exception error, String defaultErrorMessage) {
    String message = this.extractErrorMessageFromError(error, defaultErrorMessage);

    Log.e(TAG, "[" + sourceLogTag + "] error=" + message);
  }

  public void showErrorMessage(String sourceLogTag, final Exception error, String defaultErrorMessage) {
    String message = this.extractErrorMessageFromError(error, defaultErrorMessage);

    Log.e(TAG, "[" + sourceLogTag + "] error=" + message);

    // Shows the resolved text in an alert after logging it.
    AlertHelper.showError(message);
  }

  /**
   * sendRequest uses this for its early exits, where no Volley listener will run.
   */
  public void callbackOnFailureOrShowError(String sourceLogTag, ServiceAgentCallback callback, final Exception error, String defaultErrorMessage) {
    if (callback != null) {
      String extractedError = this.extractErrorMessageFromError(error, defaultErrorMessage);
      Log.e(TAG, "[" + sourceLogTag + "] error=" + extractedError);

      if (error instanceof ServiceError) {
        ServiceError serviceError = (ServiceError) error;
        // A final ServiceError reaches the callback unchanged; anything else is wrapped as
        // ServiceError(-99, resolved text, original), so callers get the user-facing message with
        // the original passed along.
        if (serviceError.isFinal) {
          // final service error, do not process further up the callback stack
          callback.onFailure(error);
        } else {
          // a non-final error, process further up the callback stack
          callback.onFailure(new ServiceError(-99, extractedError, error));
        }
      } else {
        // default
        callback.onFailure(new ServiceError(-99, extractedError, error));
      }
    } else {
      // Without a callback the failure is shown to the user in an alert instead.
      this.showErrorMessage(sourceLogTag, error, defaultErrorMessage);
    }
  }

  /* Rinse and Repeat */
  public void retryRequest(ServiceRequest request) {
    // Re-sends the same ServiceRequest object, so numAttempts keeps counting across retries and
    // the retry limit in the error listener can be reached.
    this.sendRequest(request);
  }

  /* Send Request */
  public void sendRequest(final ServiceRequest request) {
    // local-local
    Log.i(TAG, "[sendRequest] wifi=" + NetworkManager.sharedInstance().currentNetwork() + "; activity=" + request.activityMessage);

    // Checks run in order: missing URL, then internet reachability and then server availability,
    // the last two only while ReachabilityManager is monitoring. Each early exit reports through
    // callbackOnFailureOrShowError and calls resetDefaults itself because no listener will run.
    if (request.urlString == null || request.urlString.isEmpty()) {
      String defaultErrorMessage = "";
      ServiceAgentBase.this.callbackOnFailureOrShowError("sendRequest", request.callback, new ServiceError(-44, "Invalid URL", true),
          defaultErrorMessage);

      // cleanup
      this.resetDefaults();

      return;
    } else if (ReachabilityManager.sharedInstance().isMonitoring && (!ReachabilityManager.sharedInstance().isInternetReachable)) {
      // local-local - internet not reachable
      String errorMessage = AppController.contextOfApplication.getString(R.string.error_offline);

      // The reachability alert needs both the manager's alert switch and request.showError.
      if (ReachabilityManager.sharedInstance().shouldShowReachabilityAlerts) {
        Log.i(TAG, "show error message - internet not reachable");
        if (request.showError) {
          AlertHelper.showAlert("Not Connected", errorMessage);
        }
      }

      String defaultErrorMessage = "";
      ServiceAgentBase.this.callbackOnFailureOrShowError("sendRequest", request.callback, new ServiceError(-66, errorMessage, true), defaultErrorMessage);

      // cleanup
      this.resetDefaults();

      return;
    } else if (ReachabilityManager.sharedInstance().isMonitoring && (!ReachabilityManager.sharedInstance().isServerAvailable)) {
      // local-local - server not available
      String errorMessage = AppController.contextOfApplication.getString(R.string.ERROR_MESG_SERVER_UNAVAILABLE);

      if (ReachabilityManager.sharedInstance().shouldShowReachabilityAlerts) {
        Log.i(TAG, "show error message - server unavailable");
        if (request.showError) {
          AlertHelper.showAlert("Not Connected", errorMessage);
        }
      }

      String defaultErrorMessage = "";
      ServiceAgentBase.this.callbackOnFailureOrShowError("sendRequest", request.callback, new ServiceError(-77, errorMessage, true), defaultErrorMessage);

      // cleanup
      this.resetDefaults();

      return;
    }

    /* Activity Message Setup */
    if (!this.silent && this.allowRequestActivityMessage && request.showActivity) {
      ActivityHUD.sharedInstance().showHUD(this, request.activityMessage);
    }

    Response.Listener<Object> responseListener = new Response.Listener<Object>() {
      @Override
      public void onResponse(final Object response) {
        if (ServiceAgentBase.this.allowRequestActivityMessage && request.showActivity) {
          ServiceAgentBase.this.hideActivityIndicator();
          ActivityHUD.sharedInstance().hideHUD(ServiceAgentBase.this);
        }

        // Responses from the remote-logging URL are not echoed to the debug log.
        if (!request.urlString.equalsIgnoreCase(AppController.currentContext.getString(R.string.urlRemoteLogging))) {
          Log.d(TAG, "\n\nRESPONSE <<<<< " + request.httpMethodString() + " " + request.urlString + "\n" + response);
        }

        // The callback runs before resetDefaults, so anything it puts in headersExtra or silent is
        // cleared once it returns.
        if (request.callback != null) {
          request.callback.onSuccess(response);
        }

        // cleanup
        ServiceAgentBase.this.resetDefaults();
      }
    };

    // Runs once per failed attempt, since Volley's own retries are off; the attempt is counted
    // first because the retry limit below depends on it.
    Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(final VolleyError error) {
        // update number of attempts
        request.numAttempts++;

        /* Remove Activity Indicator */
        if (ServiceAgentBase.this.allowRequestActivityMessage && request.showActivity) {
          ServiceAgentBase.this.hideActivityIndicator();
          ActivityHUD.sharedInstance().hideHUD(ServiceAgentBase.this);
        }

        Log.e(TAG, "[sendRequest] error=" + error);

        // Status, headers and body are logged only when the server answered; network failures have
        // no networkResponse.
        if (error.networkResponse != null) {
          if (!request.urlString.equalsIgnoreCase(AppController.currentContext.getString(R.string.urlRemoteLogging))) {
            String networkResponseString = "";
            if (error.networkResponse != null) {
              networkResponseString = "[" + error.networkResponse.statusCode + "] " + error.getLocalizedMessage() + "\nHEADERS " + error.networkResponse.headers + "\n" + new String(error.networkResponse.data);
            }
            Log.d(TAG, "\n\nRESPONSE <<<<< " + request.httpMethodString() + " " + request.urlString + "\n" + networkResponseString);
          }
        }

        // extract error code
        int errorCode = extractErrorStatusCodeFromError(error);
        Log.e(TAG, "[sendRequest] errorCode=" + errorCode + ", error=" + error.getLocalizedMessage());

        // log
        if (error.networkResponse != null) {
          String text = new String(error.networkResponse.data);
          if (text == null) {
            text = "";
          }
          Log.e(TAG, "[sendRequest] statusCode=" + error.networkResponse.statusCode + "; networkResponse=" + text);

          // non-remote logging url
          if (!request.urlString.equalsIgnoreCase(AppController.currentContext.getString(R.string.urlRemoteLogging))) {
            // build the output
            String networkResponseString = "[" + error.networkResponse.statusCode + "] " + error.getLocalizedMessage() + "\nHEADERS " + error.networkResponse.headers + "\n" + new String(error.networkResponse.data);

            Log.d(TAG, "\n\nRESPONSE <<<<< " + request.httpMethodString() + " " + request.urlString + "\n" + networkResponseString);
          }
        }

        // aggregate error message
        String requestErrorMessage = "";
        if (request.errorMessage != null) {
          requestErrorMessage = request.errorMessage;
        }
        Log.e(TAG, "[sendRequest] " + request.httpMethodString() + " " + request.urlString + "; error=" + requestErrorMessage);

        // request not expecting an error
        String errorMessage = ServiceAgentBase.this.extractErrorMessageFromError(error, requestErrorMessage);
        // For non-connectivity errors the caller's text is prefixed: errorMessage "Unable to load"
        // with a timeout gives "Unable to load", a newline, then the timeout text. Connectivity
        // errors show only the server-unavailable text.
        if (!ServiceAgentBase.this.isConnectivityError(error)) {
          /* Specific Request Error Message + General Request (SENSITIVE) Error Message */
          if (request.errorMessage != null) {
            errorMessage = request.errorMessage + "\n" + errorMessage;
          }
        }

        Log.e(TAG, "[sendRequest] " + request.httpMethodString() + " " + request.urlString + "; error=" + errorMessage);

        // whether or not an error is expected
        boolean errorHandled = false;

        // Expected errors skip the alert: with acceptableErrorCodes {404} a 404 goes straight to
        // callback.onFailure as the raw VolleyError while a 500 falls through. A null code list
        // accepts every error and an empty array accepts none.
        if (request.isErrorExpected) {
          // determine if this error is acceptable; without a code list every error is acceptable
          boolean acceptableError = true;
          if (request.acceptableErrorCodes != null) {
            acceptableError = false;
            for (int acceptableErrorCode : request.acceptableErrorCodes) {
              if (acceptableErrorCode == errorCode) {
                acceptableError = true;
                break;
              }
            }
          }

          // mark as handled
          errorHandled = acceptableError;

          // report only if acceptable
          if (errorHandled) {
            if (request.callback != null) {
              request.callback.onFailure(error);
            }
          }
        }

        /* Not Handled, Process Error */
        if (!errorHandled) {
          /* Alert */
          final boolean allowRetry = (request.maxRetries != (request.numAttempts - 1));
          // Retry is offered while maxRetries differs from numAttempts - 1. If numAttempts starts
          // at 0 and maxRetries is 2, retry is offered after the first and second failures but not
          // the third. When the alert is shown, request.callback is not told of the failure, and
          // the request is re-sent only if the alert completes with success.
          if (!ServiceAgentBase.this.silent && ServiceAgentBase.this.allowRequestErrorMessage && request.showError) {
            AlertHelper.showError(errorMessage, allowRetry, new CompletionCallback() {
              @Override
              public void onCompletion(boolean success, Object response) {
                super.onCompletion(success, response);

                if (allowRetry && success) {
                  // Retry Request
                  ServiceAgentBase.this.retryRequest(request);
                }
              }
            });
          } else {
            // With alerts suppressed by silent, allowRequestErrorMessage or showError, the raw
            // VolleyError goes to the callback and no retry is offered.
            if (request.callback != null) {
              request.callback.onFailure(error);
            }
          }
        }

        // cleanup
        ServiceAgentBase.this.resetDefaults();
      }
    };

    // The payload is passed as given: a Map for form requests, a JSONObject or a String;
    // CustomRequest decides how it is encoded.
    CustomRequest customRequest = new CustomRequest(
        request.httpMethod,
        request.urlString,
        request.payload,
        responseListener,
        errorListener
    );

    /* Activity Message Setup */
    if (this.allowRequestActivityMessage && request.showActivity) {
      // Hook call, not gated by silent, unlike showHUD above.
      this.showActivityIndicator();
    }

    try {
      if (!request.urlString.equalsIgnoreCase(AppController.currentContext.getString(R.string.urlRemoteLogging))) {
        // mask credentials before logging the headers
        Map<String, String> loggedHeaders = new HashMap<String, String>(this.getHeaders());
        if (loggedHeaders.containsKey(this.authorizationHeaderField)) {
          loggedHeaders.put(this.authorizationHeaderField, "<redacted>");
        }
        if (this.headerAPITokenKey != null && loggedHeaders.containsKey(this.headerAPITokenKey)) {
          loggedHeaders.put(this.headerAPITokenKey, "<redacted>");
        }
        Log.d(TAG, "\n\nREQUEST >>>>> " + request.httpMethodString() + " " + request.urlString + "\nPAYLOAD " + request.payload + "\nHEADERS " + loggedHeaders);
      }

      customRequest.setTag(requestTag);
      // Caching is off so every call reaches the server.
      customRequest.setShouldCache(false);

      /* Custom Request Timeout Setting */
      int requestTimeout = request.timeout * 1000;
      // request.timeout is in seconds: 15 gives 15000 ms, and 0 falls back to REQUEST_TIMEOUT_MS.
      if (requestTimeout == 0) {
        requestTimeout = REQUEST_TIMEOUT_MS;
      }
      // Zero Volley retries with a 1.0 backoff: each attempt gets one full timeout, and retries
      // happen only through the error alert.
      DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(requestTimeout, 0, 1.0f);
      customRequest.setRetryPolicy(defaultRetryPolicy);

      this.addToRequestQueue(customRequest, requestTag);
    } catch (Exception e) {
      // Failures while logging or queueing, such as getHeaders throwing AuthFailureError, go to
      // the callback as the raw exception.
      e.printStackTrace();

      /* Error Message */
      Log.w(TAG, "[sendRequest] queueing request; error=" + e.getLocalizedMessage());

      if (request.callback != null) {
        request.callback.onFailure(e);
      }
    }
  }

  /**
   * Fields not set here, such as maxRetries and numAttempts, keep whatever ServiceRequest starts
   * them at.
   */
  private void sendRequestInternal(int httpMethod,
                                   String urlString,
                                   Object payload,
                                   String activityMessage,
                                   String errorMessage,
                                   boolean showActivity,
                                   boolean showError,
                                   boolean isErrorExpected,
                                   int[] acceptableErrorCodes,
                                   int timeout,
                                   ServiceAgentCallback callback) {
    ServiceRequest request = new ServiceRequest();

    request.httpMethod = httpMethod;
    request.urlString = urlString;

    request.payload = payload;
    request.activityMessage = activityMessage;
    request.errorMessage = errorMessage;
    request.showActivity = showActivity;
    request.showError = showError;
    request.isErrorExpected = isErrorExpected;
    request.acceptableErrorCodes = acceptableErrorCodes;
    request.timeout = timeout;
    request.callback = callback;

    this.sendRequest(request);
  }

  /* ***** Form Request ***** */

  public void sendRequest(int httpMethod,
                          String urlString,
                          String activityMessage,
                          String errorMessage,
                          boolean showActivity,
                          boolean showError,
                          boolean isErrorExpected,
                          int[] acceptableErrorCodes,
                          int timeout,
                          ServiceAgentCallback callback) {
    // With null params nothing is added to the URL or the body.
    this.sendFormRequest(httpMethod, urlString, null, activityMessage, errorMessage, showActivity, showError, isErrorExpected, acceptableErrorCodes, timeout, callback);
  }

  public void sendRequest(int httpMethod, String urlString, Map<String, Object> params,
                          String activityMessage,
                          String errorMessage,
                          boolean showActivity,
                          boolean showError,
                          boolean isErrorExpected,
                          int[] acceptableErrorCodes,
                          int timeout,
                          ServiceAgentCallback callback) {
    // Map payloads take the form path, where GET and DELETE move them into the query string.
    this.sendFormRequest(httpMethod, urlString, params, activityMessage, errorMessage, showActivity, showError, isErrorExpected, acceptableErrorCodes, timeout, callback);
  }

  public void sendRequest(int httpMethod, String urlString, JSONObject payload,
                          String activityMessage,
                          String errorMessage,
                          boolean showActivity,
                          boolean showError,
                          boolean isErrorExpected,
                          int[] acceptableErrorCodes,
                          int timeout,
                          ServiceAgentCallback callback) {
    this.sendJsonRequest(httpMethod, urlString, payload, activityMessage, errorMessage, showActivity, showError, isErrorExpected, acceptableErrorCodes, timeout, callback);
  }

  public void sendRequest(int httpMethod, String urlString, String payload,
                          String activityMessage,
                          String errorMessage,
                          boolean showActivity,
                          boolean showError,
                          boolean isErrorExpected,
                          int[] acceptableErrorCodes,
                          int timeout,
                          ServiceAgentCallback callback) {
    // String payloads are passed through with no content-type headers added here.
    this.sendStringRequest(httpMethod, urlString, payload, activityMessage, errorMessage, showActivity, showError, isErrorExpected, acceptableErrorCodes, timeout, callback);
  }

  private void sendFormRequest(int httpMethod, String urlString, Map<String, Object> params,
                               String activityMessage,
                               String errorMessage,
                               boolean showActivity,
                               boolean showError,
                               boolean isErrorExpected,
                               int[] acceptableErrorCodes,
                               int timeout,
                               ServiceAgentCallback callback) {
    // For GET and DELETE the params become the query string and the body is dropped: url "u" with
    // {q="a b"} becomes "u?q=a+b". Other methods keep the map as the payload.
    if ((httpMethod == Request.Method.GET || httpMethod == Request.Method.DELETE) && params != null) {
      /* GET | DELETE Request */

      // url query string
      urlString = urlString + "?" + this.mapToQueryString(params);
      params = null;
    }

    this.sendRequestInternal(
        httpMethod,
        urlString,
        params,
        activityMessage,
        errorMessage,
        showActivity,
        showError,
        isErrorExpected,
        acceptableErrorCodes,
        timeout,
        callback
    );
  }

  public void sendJsonRequest(int httpMethod,
                              String urlString,
                              JSONObject payload,
                              String activityMessage,
                              String errorMessage,
                              boolean showActivity,
                              boolean showError,
                              int timeout,
                              ServiceAgentCallback callback) {
    // isErrorExpected is false here, so the empty code array is never consulted.
    this.sendJsonRequest(
        httpMethod,
        urlString,
        payload,
        activityMessage,
        errorMessage,
        showActivity,
        showError,
        false,
        new int[0],
        timeout,
        callback
    );
  }

  public void sendJsonRequest(int httpMethod,
                              String urlString,
                              JSONObject payload,
                              String activityMessage,
                              String errorMessage,
                              boolean showActivity,
                              boolean showError,
                              boolean isErrorExpected,
                              int[] acceptableErrorCodes,
                              int timeout,
                              ServiceAgentCallback callback) {
    // These go into the agent-wide headersExtra and stay in effect until resetDefaults runs when
    // this request ends.
    this.headersExtra.put("Content-Type", "application/json");
    this.headersExtra.put("Accept", "application/json");
    this.sendRequestInternal(
        httpMethod,
        urlString,
        payload,
        activityMessage,
        errorMessage,
        showActivity,
        showError,
        isErrorExpected,
        acceptableErrorCodes,
        timeout,
        callback
    );
  }

  public void sendStringRequest(int httpMethod,
                                String urlString,
                                String payload,
                                String activityMessage,
                                String errorMessage,
                                boolean showActivity,
                                boolean showError,
                                boolean isErrorExpected,
                                int[] acceptableErrorCodes,
                                int timeout,
                                ServiceAgentCallback callback) {
    this.sendRequestInternal(
        httpMethod,
        urlString,
        payload,
        activityMessage,
        errorMessage,
        showActivity,
        showError,
        isErrorExpected,
        acceptableErrorCodes,
        timeout,
        callback
    );
  }


  /* Get the HTTP Header Object (if needed) */
  public Map<String, String> getHeaders() throws AuthFailureError {
    // assert auth token
    Session activeSession = SessionManager.sharedInstance().session;
    // The token is re-derived from the session on each call, so the prefix does not stack:
    // accessToken "abc" gives "Token: abc", while "Basic xyz" stays unchanged. With no session or
    // an empty token, headerAuthToken keeps its previous value.
    if (activeSession != null) {
      // assert
      if (!ValidationHelper.isEmptyString(activeSession.accessToken)) {
        // default header auth token
        this.headerAuthToken = activeSession.accessToken;

        if (this.authorizationHeaderField.equals("Authorization")) {
          // Prepend "Token: " if the current accessToken value doesn't already have "Basic "
          if (!activeSession.accessToken.contains("Basic ")) {
            this.headerAuthToken = "Token: " + this.headerAuthToken;
          }
        }
      }
    }

    if (this.authorizationHeaderField == null || this.authorizationHeaderField.isEmpty()) {
      // nil token if authorization field is not set/ valid
      this.headerAuthToken = null;
    }

    // dictionary containing the headers to create
    Map<String, String> headerParams = new ConcurrentHashMap<>();

    // The order of puts decides overrides: API token, auth token, headersExtra, then BundleName,
    // AppVersion, BuildVersion and User-Agent. ConcurrentHashMap rejects null keys and values,
    // which is why the tokens are null-checked before being put.
    if ((this.headerAPIToken != null) && (this.headerAPITokenKey != null)) {
      // custom api token header
      headerParams.put(this.headerAPITokenKey, this.headerAPIToken);
    }

    if (this.headerAuthToken != null) {
      // default header token
      headerParams.put(this.authorizationHeaderField, this.headerAuthToken);
    }

    // additional headers
    headerParams.putAll(this.headersExtra);

    // appropriately set the bundle name header (extra)
    String bundleName = AppHelper.getBundleName();
    if (ValidationHelper.isNonEmptyString(bundleName)) {
      headerParams.put("BundleName", bundleName);
    }

    // appropriately set the app version header
    String appVersion = null;
    // -1 marks an unknown build, so BuildVersion is sent only for 0 or above.
    int buildVersion = -1;

    // An exception from any AppHelper call stops the remaining app headers but keeps those already
    // added, and the map is still returned.
    try {
      appVersion = AppHelper.getAppVersion();
      if (ValidationHelper.isNonEmptyString(appVersion)) {
        headerParams.put("AppVersion", appVersion);
      }

      buildVersion = AppHelper.getBuildVersion();
      if (buildVersion > -1) {
        headerParams.put("BuildVersion", "" + buildVersion);
      }

      String appName = AppHelper.getAppName();
      // App name "Foo" with version "2.1" gives "Foo Android v2.1", and with no name just "Android
      // v2.1"; this replaces any User-Agent in headersExtra.
      headerParams.put("User-Agent", ((ValidationHelper.isNonEmptyString(appName) ? (appName + " ") : "") + "Android v" + appVersion));
    } catch (Exception e) {
      e.printStackTrace();

      // report
      Log.w(TAG, "[getHeaders] Unable to set all request headers; error=" + e.getLocalizedMessage());
    }

    return headerParams;
  }


  /* Log Request */
  public void logRemote(String url, Logging.LoggingType type, int level, HashMap<String, Object> extra, final ServiceAgentCallback callback) {
    // build the parameter set
    // These puts modify the caller's map, so extra must not be null. A timeout of 0 uses the 60 s
    // default.
    extra.put("type", "" + type);
    extra.put("level", "" + level);

    // make request
    this.sendRequest(Request.Method.POST, url, extra, "Submitting log report", "Unable to submit log report", true, true, false, null, 0, new ServiceAgentCallback() {
      @Override
      public void onSuccess(Object response) {
        super.onSuccess(response);

        if (callback != null) {
          callback.onSuccess(response);
        }
      }

      @Override
      public void onFailure(Exception error) {
        super.onFailure(error);

        if (callback != null) {
          callback.onFailure(error);
        }
      }
    });
  }

  /* Download Image (Volley) (Default Loading Image) */
  public void downloadImage(String url, ImageView imageView, boolean progressive, boolean alphaFade) {
    // One placeholder shows while loading, the other if the download fails.
    int placeholderImageResource = R.drawable.placeholder_download;
    int failureImageResource = R.drawable.placeholder_not_available;

    this.downloadImage(url, 0, 0, imageView, placeholderImageResource, failureImageResource, progressive, alphaFade);
  }

  /* Download Image (Volley) (Custom Loading Image) */
  public void downloadImage(String url, ImageView imageView, int placeholderImageResource, int failureImageResource, boolean progressive, boolean alphaFade) {
    this.downloadImage(url, 0, 0, imageView, placeholderImageResource, failureImageResource, progressive, alphaFade);
  }

  /* Download Image (Volley) - size and fade arguments are currently ignored */
  public void downloadImage(String url, int widthSizeToFit, int heightSizeToFit, ImageView imageView, int placeholderImageResource, int failureImageResource, boolean progressive, boolean alphaFade) {
    // ImageLoader.getImageListener sets the loading placeholder at once, then the bitmap or the
    // failure image; repeated URLs may be served from LruBitmapCache.
    this.getImageLoader().get(url, ImageLoader.getImageListener(imageView, placeholderImageResource, failureImageResource));
  }

  /* Activity Indicator */
  public void showActivityIndicator() {
    // Base hooks only log; subclasses can override them, and sendRequest calls them alongside the
    // HUD.
    Log.v(TAG, "showActivityIndicator");
  }

  public void hideActivityIndicator() {
    Log.v(TAG, "hideActivityIndicator");
  }

  private String methodString(int method) {
    if (method == Request.Method.GET) {
      return "GET";
    } else if (method == Request.Method.POST) {
      return "POST";
    } else if (method == Request.Method.PUT) {
      return "PUT";
    } else if (method == Request.Method.DELETE) {
      return "DELETE";
    } else {
      return null;
    }
  }
}
