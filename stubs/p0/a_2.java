// Stand-in for Play services' SafeParcelReader (com.google.android.gms.common.internal.safeparcel,
// imported here as p0.a_2). A SafeParcel object is a header and then its fields, each a header
// and its value. A header is an int: the field id in the low 16 bits and the value's size in
// bytes in the high 16 bits, or 0xFFFF there and the size in the next int. A field of size 0 is
// null; a byte is written as an int.
package p0;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.function.Function;

public final class a_2 {
    private a_2() {
    }

    /** Reads the object's header; returns where its fields end. */
    public static int x(Parcel parcel) {
        // Unlike Play services, the header's field id and the end's bounds go unchecked.
        int size = size(parcel, p(parcel));
        return parcel.dataPosition() + size;
    }

    /** Reads a field's header. */
    public static int p(Parcel parcel) {
        return parcel.readInt();
    }

    /** The field id of a header. */
    public static int j(int header) {
        return header & 0xFFFF;
    }

    private static int size(Parcel parcel, int header) {
        return (header & 0xFFFF0000) != 0xFFFF0000 ? header >>> 16 : parcel.readInt();
    }

    /** Reads the value of the field with reader and leaves the parcel after the field. */
    private static <T> T read(Parcel parcel, int header, Function<Parcel, T> reader) {
        int size = size(parcel, header);
        if (size == 0) {
            return null;
        }
        int start = parcel.dataPosition();
        T value = reader.apply(parcel);
        parcel.setDataPosition(start + size);
        return value;
    }

    public static byte l(Parcel parcel, int header) {
        return (byte) r(parcel, header);
    }

    public static int r(Parcel parcel, int header) {
        return read(parcel, header, Parcel::readInt);
    }

    public static Integer s(Parcel parcel, int header) {
        return read(parcel, header, Parcel::readInt);
    }

    public static Float o(Parcel parcel, int header) {
        return read(parcel, header, Parcel::readFloat);
    }

    public static String e(Parcel parcel, int header) {
        return read(parcel, header, Parcel::readString);
    }

    public static <T> T d(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        return read(parcel, header, creator::createFromParcel);
    }

    /** Skips the field. */
    public static void w(Parcel parcel, int header) {
        int size = size(parcel, header);
        parcel.setDataPosition(parcel.dataPosition() + size);
    }

    /** Throws unless the reading stopped where the object's fields end. */
    public static void i(Parcel parcel, int end) {
        if (parcel.dataPosition() != end) {
            // Play services throws its own ParseException here.
            throw new BadParcelableException("Overread allowed size end=" + end);
        }
    }
}
