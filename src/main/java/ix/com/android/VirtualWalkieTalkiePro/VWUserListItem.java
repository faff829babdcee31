package ix.com.android.VirtualWalkieTalkiePro;

/**
 * One user of a channel, as the server's getchanneluserlist reports it. The privacy type is 0 for
 * no key, 1 for another key and 2 for the same key as ours.
 */
public class VWUserListItem {
    private long mId;
    private String mNick;
    private String mCountryCode;
    private String mCountryName;
    private int mPrivacyType;

    public VWUserListItem(long aId, String aNick, String aCountryCode, String aCountryName, int aPrivacyType) {
        mId = aId;
        mNick = aNick;
        mCountryCode = aCountryCode;
        mCountryName = aCountryName;
        mPrivacyType = aPrivacyType;
    }

    public long getId() {
        return mId;
    }

    public String getNick() {
        return mNick;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public String getCountryName() {
        return mCountryName;
    }

    public int getPrivacyType() {
        return mPrivacyType;
    }
}
