/*
 * Holds one stream entry: numeric id, type, title, image, URL and duration. The package-private
 * constructor sets every field, and readers use either the getters or the public fields.
 */
package com.nortarix.player;

public class StreamDataModel {

    public int streamid;
    public String streamtype;
    public String streamtitle;
    public String streamimage;
    public String streamurl;
    public long streamduration;

    StreamDataModel(int streamid, String streamtype, String streamtitle, String streamimage, String streamurl, long streamduration) {
        this.streamid = streamid;
        this.streamtype = streamtype;
        this.streamtitle = streamtitle;
        this.streamimage = streamimage;
        this.streamurl = streamurl;
        this.streamduration = streamduration;
    }

    public int getStreamid() {
        return streamid;
    }

    public String getStreamtype() {
        return  streamtype;
    }

    public String getStreamtitle() {
        return streamtitle;
    }

    public String getStreamimage() {
        return streamimage;
    }

    public String getStreamurl() {
        return streamurl;
    }

    public long getStreamduration() {
        return streamduration;
    }
}
