/*
 * Carries a trip document's id and name, and can be passed through a Parcel by writing and reading
 * both strings in the same order.
 */
package dsv.microtransportDelivery.data;

import android.os.Parcel;
import android.os.Parcelable;

public class TripDocument implements Parcelable {
    public String TripDocumentId;
    public String DocumentName;

    /**
     * Reads the fields in the order writeToParcel writes them, so a change to one method needs a
     * matching change to the other.
     */
    protected TripDocument(Parcel in) {
        TripDocumentId = in.readString();
        DocumentName = in.readString();
    }

    public static final Creator<TripDocument> CREATOR = new Creator<TripDocument>() {
        @Override
        public TripDocument createFromParcel(Parcel in) {
            return new TripDocument(in);
        }

        @Override
        public TripDocument[] newArray(int size) {
            return new TripDocument[size];
        }
    };

    /**
     * Leaves both fields null.
     */
    public TripDocument() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(TripDocumentId);
        dest.writeString(DocumentName);
    }
}
