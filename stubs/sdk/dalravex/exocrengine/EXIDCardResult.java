package dalravex.exocrengine;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the ID-card OCR SDK's recognition result (not served here), with only the fields
 * the app reads: type 1 is the front (cardnum is the ID number), type 2 the back (office is the
 * issuing office, validdate the validity "yyyyMMdd-yyyyMMdd" or a start date followed by "长期").
 * A run or test fills one and hands it to CaptureActivity.nextCard.
 */
public class EXIDCardResult implements Parcelable {
    public int type;
    public String cardnum;
    public String office;
    public String validdate;

    public EXIDCardResult() {
    }

    protected EXIDCardResult(Parcel in) {
        type = in.readInt();
        cardnum = in.readString();
        office = in.readString();
        validdate = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(cardnum);
        dest.writeString(office);
        dest.writeString(validdate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EXIDCardResult> CREATOR = new Creator<EXIDCardResult>() {
        @Override
        public EXIDCardResult createFromParcel(Parcel in) {
            return new EXIDCardResult(in);
        }

        @Override
        public EXIDCardResult[] newArray(int size) {
            return new EXIDCardResult[size];
        }
    };
}
