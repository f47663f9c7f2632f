// Stand-in for the ad tool library's download request: the library can't be had here. One file to
// download from url to savepath, with the size the server announced.
package com.beldedor.ads.tool.down;

public class ResQuest {

    public String url;

    public String name;

    public String savepath;

    public int fileSize;

    public int retryTimes;

    public DownQueue.DownCallback processCallback;
}
