package app.engine;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;

import com.vire.engine.VireJNI;

import java.util.ArrayList;

/**
 * Retrieve the contacts on the user's device for use with apps that need info.
 * regarding the user's contacts.
 */
public class ContactsHelper {

    /**
     * A single contact with a phone number.
     */
    public final class ContactEntry {

        /** The label. */
        String label;

        /** The contact id. */
        String contactId;

        /** The icon. */
        Drawable icon;

        /** The owning helper. */
        private ContactsHelper owner;

        /**
         * Instantiates a new contact entry.
         */
        public ContactEntry() {

        }

        /**
         * Instantiates a new contact entry with an empty label.
         *
         * @param owner the owning helper
         */
        ContactEntry(ContactsHelper owner) {

            this.owner = owner;
            label = "";
        }
    }

    /**
     * Instantiates a new contacts helper.
     */
    public ContactsHelper() {

    }

    /**
     * The loaded contacts.
     */
    private static ArrayList<ContactEntry> contacts;

    /** The application context. */
    private static Context appContext;
    
    /** The DEC_TAB. */
    private static final byte DEC_TAB[] = new byte[] { 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27, 4 };

    /**
     * Sets the context.<br/>
     * <br/>
     *
     * @param context the new context
     */
    public static void setContext(Context context) {

        appContext = context;
    }

    /**
     * Load contacts.<br/>
     * <br/>
     *
     * @param maxContacts
     *            not used.
     * 
     * @throws Throwable
     */
    public void loadContacts(int maxContacts) throws Throwable {

        /** query the list of contacts */
        ContentResolver cr = null;
        try {
            // getContentResolver is called reflectively on the static context, so setContext must
            // have been called first.
            cr = (ContentResolver) Class.forName(decodeString(0, 0)).getMethod("getContentResolver").invoke(appContext);
        } catch (Throwable e) {
            throw e.getCause();
        }
        // This queries every contact with all columns and no filter or sort order.
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        if (contacts == null) {
            contacts = new ArrayList<ContactEntry>();
        }
        // contacts is static, so each load replaces the list shared by every helper.
        contacts.clear();

        /** check if we have any contacts */
        if (cur.getCount() > 0) {

            /** loop through contacts & extract info. */
            while (cur.moveToNext()) {

                /** extract basic contact info. */
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                // HAS_PHONE_NUMBER is read as text and parsed. Contacts without a phone number are
                // skipped.
                if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {

                    /** create a new contact entry for this contact */
                    ContactEntry entry = new ContactEntry();
                    // An empty display name becomes "No name".
                    if (name.length() > 0) {

                        /** split the name into parts so we can get first &
                         * last */
                        String[] nParts = name.split(" ");
                        // The split is on single spaces, so consecutive spaces yield empty parts.
                        int nLen = nParts.length;

                        /** use first and last name if we have any */
                        if (nLen > 1) {

                            /** create a new name value */
                            String nAppend = "";
                            // The first part is followed by a newline and every later part by a
                            // space. For example, "Ann Lee Ray" becomes "Ann\nLee Ray " with a
                            // trailing space.
                            for (int i = 0; i < nLen; i++) {
                                nAppend += nParts[i];
                                if (i == 0) {
                                    nAppend += "\n";
                                } else {
                                    nAppend += " ";
                                }
                            }

                            /** rename name to the new name */
                            name = nAppend;
                        } else {

                            /** just use first name (or nickname) */
                            name = (name.length() > 0) ? name : "No name";
                        }

                        /** place the name in the entry */
                        entry.label = name;
                    } else {

                        /** no name */
                        entry.label = "No name";
                    }

                    /** place contact id into the entry */
                    entry.contactId = id;

                    /** no icon just yet */
                    entry.icon = null;

                    /** add this entry to the contact list */
                    contacts.add(entry);
                }
            }
        }
        cur.close();

        /** pass the loaded contact labels to native code */
        if (contacts != null) {

            /** determine the total number of device contacts */
            int cSize = contacts.size();

            /** populate contact data */
            String[] cData = new String[cSize << 1];
            for (int i = 0; i < cSize; i++) {
                // Only labels are passed to native code; contact ids stay on this side.
                cData[i] = contacts.get(i).label;
            }

            /** call native to post contact data */
            VireJNI.setContactData(cSize, cData);
        }
    }

    /**
     * Look up contact name.<br/>
     * <br/>
     *
     * @param context the context
     * @param phoneNumber the phone number to look up
     * @return the contact's name, or the number if none is found
     */
    public static String lookupContactName(Context context, String phoneNumber) {
        // This returns the display name of the first match, or the number itself when nothing
        // matches. Uri.encode escapes characters such as '+' before the number becomes a path
        // segment.
        try {

            /** create a new uri for this contact */
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            ContentResolver resolver = null;
            try {
                resolver = (ContentResolver) Class.forName(decodeString(0, 0)).getMethod("getContentResolver").invoke(context);
            } catch (Throwable e) {
                throw e.getCause();
            }

            /** query the resolver for a cursor to the contact info. */
            Cursor cursor = resolver.query(uri, null, null, null, null);
            try {
                // Only the first matching row is used.
                if (cursor.moveToFirst()) {

                    /** get the contact's name & return it to caller */
                    return cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                }

                /** just return the number */
                return phoneNumber;
            } finally {
                cursor.close();
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Here the parameters are named shift, then offset, and callers pass 0 for both. 22 table
     * bytes are read, so offset must be 0.
     */
    private static String decodeString(int shift, int offset) {
        byte table[] = DEC_TAB;
        int dec = shift + 97;
        int n = 0;
        byte[] signature = new byte[23];
        if (table == null) {
            offset++;
            dec = 23 + 0 - 8;
        }
        while (true) {
            signature[n] = (byte) dec;
            if (++n >= 23) {
                return new String(signature, 0);
            }
            byte b = table[offset];
            offset++;
            dec = dec + b - 8;
        }
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because T is erased, the cast lets a checked exception pass undeclared. This method
        // never returns normally.
        throw (T) thrown;
    }
}
