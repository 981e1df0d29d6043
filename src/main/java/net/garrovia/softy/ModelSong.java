package net.garrovia.softy;

// A song that allLinks finds; its field names are the JSON keys that getJsonFromArr writes.
public class ModelSong {

    private String songLink;
    private String songName;
    private String songPhrases;
    private String songCount;

    public void setSongLink(String songLink) {
        this.songLink = songLink;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public void setSongPhrases(String songPhrases) {
        this.songPhrases = songPhrases;
    }

    public void setSongCount(String songCount) {
        this.songCount = songCount;
    }
}
