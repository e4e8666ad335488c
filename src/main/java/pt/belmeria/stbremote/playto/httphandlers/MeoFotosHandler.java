/*
 * Serves photo and video listings as XML for requests under the '/meofotos/' prefix. handle strips
 * the prefix, reads the optional startindex and itemcount query arguments, and asks
 * LinkTranslator.getMEOFotosXML what the remaining path points to. A list result goes to the paged
 * list overload of generateMEOFotosXML, and a single Media goes to the one-item overload. Both
 * overloads reach the local WebServer through the stored Context to build media and thumbnail
 * URLs, and both use the formatdate helpers for dates. A null or unrecognised lookup result
 * becomes a 404, and an exception inside the try block becomes a 500.
 */
package pt.belmeria.stbremote.playto.httphandlers;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.media.ContentType;
import pt.belmeria.stbremote.playto.LinkTranslator;
import pt.belmeria.stbremote.playto.MediaProcessor;
import pt.belmeria.stbremote.playto.MediaProcessor.Media;
import pt.belmeria.stbremote.playto.Util;
import pt.belmeria.stbremote.playto.WebServer;

public class MeoFotosHandler implements HttpRequestHandler {
    /**
     * PATTERN is the wildcard form of the path; PATTERN_URL is the exact prefix whose length
     * handle cuts off the request URI before the lookup.
     */
    public static final String PATTERN = "/meofotos*";
    public static final String PATTERN_URL = "/meofotos/";
    /**
     * Copied from the configuration when the instance is created, so a later change to the
     * configuration flag does not reach an existing handler.
     */
    boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;
    /**
     * Appended after each XML element, so the generated document has one element per line.
     */
    String newline = "\n";
    /**
     * Both generators need it to obtain the WebServer instance whose address and port go into the
     * media URLs.
     */
    Context context = null;

    /**
     * Constructor
     *
     * @param context
     */
    public MeoFotosHandler(Context context) {
        this.context = context;
    }

    /**
     * Handles the http request
     */
    public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws HttpException,
            IOException {
        if (DEBUG)
            Log.e(STBRemoteCurrentConfiguration.TAG, "handling page request");

        if (DEBUG) {
            Header headers[] = request.getAllHeaders();
            for (Header h : headers) {
                Log.e(STBRemoteCurrentConfiguration.TAG, "header=" + h.getName() + " v=" + h.getValue());
            }
        }
        String uriString = request.getRequestLine().getUri();
        // Removes the '/meofotos/' prefix, so '/meofotos/abc?startindex=2' leaves
        // 'abc?startindex=2'.
        uriString = uriString.substring(PATTERN_URL.length());

        if (DEBUG)
            Log.e(STBRemoteCurrentConfiguration.TAG, "requested page=" + uriString);

        try {
            int startindex = 0;
            // Without arguments the listing starts at the first item and returns up to 1000 items.
            int itemcount = 1000;

            /* parse url arguments */
            String parts[] = uriString.split("\\?");
            // Only a URI with exactly one '?' has its query parsed and removed. With no '?' the
            // whole remainder is the lookup key, and with several the query is not parsed and
            // stays in the key.
            if (parts.length == 2) {
                uriString = parts[0];
                parts = parts[1].split("&");
                if (parts.length > 0) {
                    /* there are arguments */
                    if (DEBUG)
                        for (String parameter : parts) {
                            Log.e(STBRemoteCurrentConfiguration.TAG, "parameter " + parameter);
                        }

                    for (String parameter : parts) {
                        // Names are matched by prefix, ignoring case, so 'startIndex=5' sets
                        // startindex to 5. A pair with no value, such as 'startindex=', splits
                        // into one part and is skipped, keeping the default. A non-numeric value
                        // throws NumberFormatException and ends in the 500 branch below.
                        if (parameter.toLowerCase().startsWith("startindex")) {
                            String[] t = parameter.split("=");
                            if (t.length == 2 && !t[1].equals("")) {
                                String param = t[1];
                                startindex = Integer.parseInt(param);
                            }
                        } else if (parameter.toLowerCase().startsWith("itemcount")) {
                            String[] t = parameter.split("=");
                            if (t.length == 2 && !t[1].equals("")) {
                                String param = t[1];
                                itemcount = Integer.parseInt(param);
                            }
                        }
                    }

                    if (DEBUG)
                        Log.e(STBRemoteCurrentConfiguration.TAG, "startindex=" + startindex);

                    if (DEBUG)
                        Log.e(STBRemoteCurrentConfiguration.TAG, "itemcount=" + itemcount);
                }
            }

            /* get media pointed to uri */
            Object pointed = LinkTranslator.getMEOFotosXML(uriString);
            if (pointed != null) {
                if (pointed instanceof ArrayList<?>) {
                    ArrayList<MediaProcessor.Media> media = (ArrayList<MediaProcessor.Media>) pointed;
                    if (media != null) {
                        String msg = this.generateMEOFotosXML(media, startindex, itemcount);
                        if (msg != null) {
                            StringEntity se = new StringEntity(msg, HTTP.UTF_8);
                            // The list response sets only the XML content type, while the
                            // single-item response below appends an explicit UTF-8 charset; the
                            // entity bytes are UTF-8 in both.
                            se.setContentType(ContentType.xml.toString());
                            HttpRequestHandlerUtils.AddNoExpirationHeaders(response);
                            response.setEntity(se);
                        } else
                            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
                    }
                } else if (pointed instanceof MediaProcessor.Media) {
                    MediaProcessor.Media media = (MediaProcessor.Media) pointed;
                    String msg = this.generateMEOFotosXML(media);
                    if (msg != null) {
                        StringEntity se = new StringEntity(msg, HTTP.UTF_8);
                        se.setContentType(ContentType.xml.toString() + "; charset=UTF-8");
                        HttpRequestHandlerUtils.AddNoExpirationHeaders(response);
                        response.setEntity(se);
                    } else
                        response.setStatusCode(HttpStatus.SC_NOT_FOUND);
                } else {
                    /* object not found */
                    response.setStatusCode(HttpStatus.SC_NOT_FOUND);
                }
            } else {
                response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            }
        } catch (HandledException ex) {
            // The generators raise HandledException and wrap any other failure in it. The second
            // catch covers failures outside them, such as a bad number in the query.
            response.setStatusCode(500);
        } catch (Exception ex) {
            if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
                ex.printStackTrace();

            response.setStatusCode(500);
        }
    }

    /**
     * Generates a XML representing a Media/Image to send to the requester
     *
     * @return the XML with the file description
     *         ex:
     *         <?xml version="1.0" encoding="utf-8" ?>
     *         <Content>
     *         <Photo>
     *         <ImageUrl>http://192.168.162.145:49154/media/New_Your2.jpg</ImageUrl>
     *         <ThumbUrl> </ThumbUrl>
     *         <Name>New_York.jpg</Name>
     *         <Date>2012-06-25 16:48:32</Date>
     *         <Description>This is the description of New York Photo</Description>
     *         </Photo>
     *         </Content>
     * @throws HandledException
     */
    private String generateMEOFotosXML(MediaProcessor.Media media) throws HandledException {
        try {

            /* get the local address for HTTP server */
            WebServer webserver = WebServer.getInstance(this.context);
            StringBuffer sb = new StringBuffer();

            /* build the initial part of xml */
            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
            sb.append("<Content>" + newline);

            /* generate the return url for the file based on its type */
            String url = null;
            // A direct Media already carries a usable URL. Any other kind gets a URL from
            // LinkTranslator.putMedia, built on this device's server address and port.
            if (media.urltype == Media.URLType.direct)
                url = media.url;
            else
                url = LinkTranslator.putMedia(webserver.getServerAddress(), webserver.getServerPort(), media);

            /* add various metadata fields */
            if (media.type == Media.Type.image) {
                // Images are wrapped in Photo with ImageUrl, and videos in Video with VideoUrl. A
                // Media of any other type gets neither wrapper, so Name, Date and Description sit
                // directly under Content.
                sb.append("<Photo>" + newline);

                /* image url */
                sb.append("<ImageUrl>" + url + "</ImageUrl>" + newline);

                /* there is also a thumbnail for the file that should be added */
                /* currently we don't support that, so we only add it if the thumbnail
                 * is present as a file in local storage
                 */
                String thumb_url = null;
                // A thumbnail is looked up only for local media, and ThumbUrl is written only when
                // a URL came back, so the element is absent for other kinds.
                if (media.urltype == Media.URLType.local)
                    thumb_url = LinkTranslator.putMediaThumbnail(webserver.getServerAddress(), webserver
                            .getServerPort(), media);

                if (thumb_url != null)
                    sb.append("<ThumbUrl>" + thumb_url + "</ThumbUrl>" + newline);
            } else if (media.type == Media.Type.video) {
                sb.append("<Video>" + newline);

                /* video url */
                sb.append("<VideoUrl>" + url + "</VideoUrl>" + newline);
            }

            // Title and description pass through Util.sanitize before being embedded as element
            // text, while URLs are written as they are.
            sb.append("<Name>" + Util.sanitize(media.title) + "</Name>" + newline);
            sb.append("<Date>" + formatdate(media.Date) + "</Date>" + newline);

            // A null description still yields an empty Description element, so the element is
            // always present.
            if (media.description != null)
                sb.append("<Description>" + Util.sanitize(media.description) + "</Description>" + newline);
            else
                sb.append("<Description></Description>" + newline);

            if (media.type == Media.Type.image) {
                sb.append("</Photo>" + newline);
            } else if (media.type == Media.Type.video) {
                sb.append("</Video>" + newline);
            }

            sb.append("</Content>");

            return sb.toString();
        } catch (HandledException ex) {
            // Rethrown unchanged so it is not wrapped twice. Any other exception is wrapped below,
            // so callers receive a HandledException for every Exception raised here.
            throw ex;
        } catch (Exception ex) {
            if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
                ex.printStackTrace();

            throw new HandledException(ex);
        }
    }

    /**
     * Generates a XML representing a list of Photos
     *
     * @return the XML with the list
     * @throws HandledException
     */
    protected String generateMEOFotosXML(ArrayList<MediaProcessor.Media> media, int startindex, int items) throws HandledException {
        try {
            // get the local address for HTTP server
            WebServer webserver = WebServer.getInstance(this.context);

            StringBuffer sb = new StringBuffer();

            // build the initial part of xml
            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
            sb.append("<Content>" + newline);

            // place counts the entries written so far and is emitted as each entry's 1-based
            // position within the page.
            int place = 0;
            for (int j = startindex; j < media.size(); j++) {
                // Stops after items entries. With startindex 2, items 3 and ten media, j runs 2, 3
                // and 4 with place 1, 2 and 3, then breaks at j 5. A startindex past the end
                // writes no entries, and items 0 breaks on the first pass.
                if (startindex + items == j || place == items)
                    break;
                else
                    place++;

                MediaProcessor.Media file = media.get(j);

                // generate the return url for each file
                String url = null;
                if (file.urltype == Media.URLType.direct)
                    url = file.url;
                else
                    url = LinkTranslator.putMedia(webserver.getServerAddress(), webserver.getServerPort(), file);

                /* check if there is a thumbnail file that can be served */
                String thumb_url = "";
                // Unlike the single-item output, ThumbUrl is always written here; it stays empty
                // unless the media is local.
                if (file.urltype == Media.URLType.local)
                    thumb_url = LinkTranslator.putMediaThumbnail(webserver.getServerAddress(), webserver
                            .getServerPort(), file);

                // add various metadata fields
                sb.append("<Photo>" + newline);
                // Every entry is written as a Photo with ImageUrl, whatever its media type.
                sb.append("<ImageUrl>" + url + "</ImageUrl>" + newline);
                sb.append("<Name>" + Util.sanitize(file.title) + "</Name>" + newline);
                // OwnerName, and MachineTags below, are always written empty.
                sb.append("<OwnerName></OwnerName>" + newline);
                sb.append("<Date>" + formatdate(file.Date) + "</Date>" + newline);
                sb.append("<MachineTags></MachineTags>" + newline);
                sb.append("<ThumbUrl>" + thumb_url + "</ThumbUrl>" + newline);
                sb.append("<Place>" + place + "</Place>" + newline);

                sb.append("</Photo>" + newline);
            }

            // Total is the size of the whole list, not the number of entries written; the page
            // traced above still reports 10.
            sb.append("<Total>" + media.size() + "</Total>" + newline);
            sb.append("</Content>");

            return sb.toString();
        } catch (HandledException ex) {
            throw ex;
        } catch (Exception ex) {
            if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
                ex.printStackTrace();

            throw new HandledException(ex);
        }
    }

    /**
     * Builds 'year-month-day hour:minute:second' without zero padding, adding 1 because Calendar
     * months start at 0. For example, 5 June 2012 09:03:07 becomes '2012-6-5 9:3:7'.
     */
    public static String formatdate(Calendar cal) {
        String ret = "";

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day_of_month = cal.get(Calendar.DAY_OF_MONTH);
        int hour_of_day = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        ret = String.valueOf(year) + "-" + String.valueOf(month) + "-" + day_of_month + " " + hour_of_day + ":" + minute + ":" + second;
        return ret;
    }

    /**
     * Treats date as milliseconds since the epoch, interpreted in the default time zone through
     * Calendar.getInstance.
     */
    public static String formatdate(long date) {
        String ret = "";

        // A zero value is taken as no date and gives an empty string.
        if (date == 0)
            ret = "";
        else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(date));

            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH) + 1;

            int hour_of_day = cal.get(Calendar.HOUR_OF_DAY);
            int second = cal.get(Calendar.SECOND);

            int day_of_month = cal.get(Calendar.DAY_OF_MONTH);
            int minute = cal.get(Calendar.MINUTE);

            String timestring = null;
            String mm;
            String dd;

            // Day, month and the time fields are padded to two digits, so 5 June 2012 09:03:07
            // gives '2012-06-05 09:03:07'.
            if (day_of_month < 10)
                dd = "0" + day_of_month;
            else
                dd = day_of_month + "";

            if (month < 10)
                mm = "0" + month;
            else
                mm = month + "";

            /* the time part is only written when it is not midnight */
            if (hour_of_day != 0 || minute != 0 || second != 0) {
                String hh;
                String mi;
                String ss;

                if (hour_of_day < 10)
                    hh = "0" + hour_of_day;
                else
                    hh = hour_of_day + "";

                if (minute < 10)
                    mi = "0" + minute;
                else
                    mi = minute + "";

                if (second < 10)
                    ss = "0" + second;
                else
                    ss = second + "";

                timestring = hh + ":" + mi + ":" + ss;
            }

            // 2012-06-25 16:48:32
            ret = String.valueOf(year) + "-" + mm + "-" + dd;

            // At exactly midnight timestring stays null, so 5 June 2012 00:00:00 gives just
            // '2012-06-05'.
            if (timestring != null)
                ret += " " + timestring;
        }

        return ret;
    }

    /**
     * Gives the same unpadded output as the Calendar overload, after setting a Calendar in the
     * default time zone to d.
     */
    public static String formatdate(Date d) {
        String ret = "";
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int hour_of_day = cal.get(Calendar.HOUR_OF_DAY);
        int second = cal.get(Calendar.SECOND);
        int day_of_month = cal.get(Calendar.DAY_OF_MONTH);
        int minute = cal.get(Calendar.MINUTE);
        ret = String.valueOf(year) + "-" + String.valueOf(month) + "-" + day_of_month + " " + hour_of_day + ":" + minute + ":" + second;
        return ret;
    }
}
