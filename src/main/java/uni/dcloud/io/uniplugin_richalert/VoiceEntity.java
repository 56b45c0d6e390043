/*
 * Plain mutable bean with no checks: both fields stay null until set, and their names match the
 * voiceName and voiceUrl keys the tests expect in payloads.
 */
package uni.dcloud.io.uniplugin_richalert;

/**
 * One voice of the list: the name shown in a row and the url handed to JS with it.
 */
public class VoiceEntity {
    private String voiceName;
    private String voiceUrl;

    public String getVoiceName() {
        return voiceName;
    }

    public void setVoiceName(String voiceName) {
        this.voiceName = voiceName;
    }

    public String getVoiceUrl() {
        return voiceUrl;
    }

    public void setVoiceUrl(String voiceUrl) {
        this.voiceUrl = voiceUrl;
    }
}
