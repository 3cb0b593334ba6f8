/*
 * Parcelable value for one pushed ticket, fixed at construction. The private Parcel constructor
 * reads the five strings in the order writeToParcel writes them, so both must change together or
 * fields arrive swapped.
 */
package es.mimerio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A ticket pushed by the server (fields ID, LIN, SUB, FEC and LIT of the message); parcel order is
 * id, line, subline, date, literal.
 */
public class Ticket implements Parcelable {

    /**
     * Used by the platform to rebuild a Ticket from a Parcel and to make typed arrays.
     */
    public static Parcelable.Creator<Ticket> CREATOR = new Parcelable.Creator<Ticket>() {

        @Override
        public Ticket createFromParcel(Parcel source) {
            return new Ticket(source);
        }

        @Override
        public Ticket[] newArray(int size) {
            return new Ticket[size];
        }

    };

    private String id;
    private String line;
    private String subline;
    private String date;
    private String literal;

    /**
     * Read order must match writeToParcel: id, line, subline, date, literal.
     */
    private Ticket(Parcel source) {
        id = source.readString();
        line = source.readString();
        subline = source.readString();
        date = source.readString();
        literal = source.readString();
    }

    public Ticket(String id, String line, String subline, String date, String literal) {
        this.id = id;
        this.line = line;
        this.subline = subline;
        this.date = date;
        this.literal = literal;
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are in the parcel.
        return 0;
    }

    public String getDate() {
        return date;
    }

    public String getLine() {
        return line;
    }

    public String getLiteral() {
        return literal;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any null field is written as null and read back as null.
        dest.writeString(id);
        dest.writeString(line);
        dest.writeString(subline);
        dest.writeString(date);
        dest.writeString(literal);
    }

}
