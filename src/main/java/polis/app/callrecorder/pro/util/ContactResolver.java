/*
 * Looks up phone numbers in the device contacts through the PhoneLookup content provider to
 * produce display names and round profile pictures for call records. lookupDisplayName uses a
 * single query. Both photo methods first resolve the contact id with lookupContactId, then open
 * that contact's photo stream, scale it to 50 by 50 pixels and fall back to the ic_profile_color
 * drawable. The strings "hidden" and "unknown" are treated as numbers with no contact, and query
 * errors are printed and swallowed, so callers get a fallback value rather than an exception.
 */
package polis.app.callrecorder.pro.util;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.content.ContextCompat;

import java.io.InputStream;

import polis.app.callrecorder.pro.R;

public class ContactResolver {

    private Context context;

    public ContactResolver(Context context) {
        this.context = context;
    }

    /**
     * Returns the _ID of the last matching row, or 0 if the cursor is null or empty or the query
     * throws; with several matches the loop keeps overwriting, so the final row wins.
     */
    private int lookupContactId(String phoneNumber) {
        String encodedNumber = Uri.encode(phoneNumber);
        // Stays 0 if no contact matches, so the caller's "> 0" check fails.
        int contactId = 0;
        try {
            Cursor c = context.getContentResolver().query(
                    Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                            encodedNumber),
                    new String[]{PhoneLookup.DISPLAY_NAME, PhoneLookup._ID}, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    contactId = c.getInt(c
                            .getColumnIndexOrThrow(PhoneLookup._ID));
                }
                c.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return contactId;
    }

    /**
     * Gets contact name from contact database
     */
    public String lookupDisplayName(String phoneNumber) {
        String contactName = "unknown";
        // Null, empty, "hidden" and "unknown" skip the query and keep the default; for example,
        // null and "unknown" both yield "unknown".
        if (phoneNumber != null && !"".equals(phoneNumber) && !"hidden".equals(phoneNumber) && !"unknown".equals(phoneNumber)) {
            Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

            Cursor cursor = context.getContentResolver().query(contactUri, new String[]{PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    cursor.moveToFirst();
                    // The count check covers a no-match cursor, where moveToFirst fails and
                    // getString would throw.
                    if (cursor.getCount() > 0) {
                        contactName = cursor.getString(0);
                    } else {
                        contactName = "unknown";
                    }
                    cursor.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                contactName = "unknown";
            }
        }
        // "hidden" is passed through as is, so the result is a contact name, "unknown" or
        // "hidden".
        return "hidden".equals(phoneNumber) ? phoneNumber : contactName;
    }

    /**
     * Gets contact photo from contact database
     */
    public Drawable getContactPhoto(String phoneNumber) {
        Bitmap photo = null;
        // Default result, returned unchanged when contacts permission is missing, the number is a
        // placeholder, no contact id is found or reading the photo fails.
        Drawable dr = ContextCompat.getDrawable(this.context, R.drawable.ic_profile_color);
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            if (!"".equals(phoneNumber) && !"hidden".equals(phoneNumber) && !"unknown".equals(phoneNumber)) {
                int contactId = lookupContactId(phoneNumber);
                if (contactId > 0) {
                    try {
                        InputStream photoInput;
                        // From Ice Cream Sandwich on, the third argument true asks for the
                        // high-resolution photo when one exists; older releases only have the
                        // two-argument form.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            photoInput = Contacts.openContactPhotoInputStream(
                                    this.context.getContentResolver(),
                                    ContentUris.withAppendedId(Contacts.CONTENT_URI,
                                            contactId),
                                    true);
                        } else {
                            photoInput = Contacts.openContactPhotoInputStream(
                                    this.context.getContentResolver(),
                                    ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId));
                        }
                        if (photoInput != null) {
                            photo = BitmapFactory.decodeStream(photoInput);
                        }
                        if (photoInput != null) {
                            photoInput.close();
                        }
                        if (photo != null) {
                            // Scaled to a fixed 50 by 50 without bilinear filtering, whatever the
                            // source size, before being wrapped in CircleBitmapDrawable.
                            photo = Bitmap.createScaledBitmap(photo, 50, 50, false);
                            dr = new CircleBitmapDrawable(photo);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return dr;
    }

    /**
     * Gets contact photo from contact database
     */
    public Bitmap getContactPhotoBitmap(String phoneNumber) {
        // Same lookup as getContactPhoto, but it returns a Bitmap; the failure paths end in the
        // decoded ic_profile_color resource instead of an empty result.
        Bitmap photo = null;
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            if (!"".equals(phoneNumber) && !"hidden".equals(phoneNumber) && !"unknown".equals(phoneNumber)) {
                int contactId = lookupContactId(phoneNumber);
                if (contactId > 0) {
                    try {
                        InputStream photoInput;
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            photoInput = Contacts.openContactPhotoInputStream(
                                    this.context.getContentResolver(),
                                    ContentUris.withAppendedId(Contacts.CONTENT_URI,
                                            contactId),
                                    true);
                        } else {
                            photoInput = Contacts.openContactPhotoInputStream(
                                    this.context.getContentResolver(),
                                    ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId));
                        }
                        if (photoInput != null) {
                            photo = BitmapFactory.decodeStream(photoInput);
                        }
                        if (photoInput != null) {
                            photoInput.close();
                        }
                        if (photo != null) {
                            photo = Bitmap.createScaledBitmap(photo, 50, 50, false);
                        }
                        // Runs for every opened contact stream, turning the scaled picture into
                        // the bitmap form of CircleBitmapDrawable; if this throws, the catch below
                        // substitutes the default resource.
                        photo = new CircleBitmapDrawable(photo).toBitmap();
                    } catch (Exception ex) {
                        photo = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_profile_color);
                    }
                }
            }
        }
        // Catches the cases that never reached the try block, among them missing permission, a
        // placeholder number or a contact id of 0.
        if (photo == null) {
            photo = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_profile_color);
        }
        return photo;
    }
}
