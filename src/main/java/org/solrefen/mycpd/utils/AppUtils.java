/*
 * Static helpers for the app: date formatting, parsing and day arithmetic, byte-size and duration
 * text, SHA-256 hashing, bitmap downsampling, file and stream handling, and a single progress
 * dialog tracked by fragment tag. The date helpers all pass through toDateParts, makeDate or
 * partsToDate, which use the default Calendar, so months are zero-based and field overflow is
 * normalized only on conversion back to a Date. Hashing runs hashSingle → hashBase64 → hashBytes →
 * iteratedSha256. The tag comparators order either by text or by a domain-tag list loaded once
 * during class initialization.
 */
package org.solrefen.mycpd.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.solrefen.mycpd.appraisal.TagManager;
import org.solrefen.mycpd.rules.api.Tag;
import org.solrefen.mycpd.remoteimageview.ImageContextHolder;
import org.solrefen.mycpd.utils.PreferenceFiles.PreferenceFile;

public class AppUtils {

    /**
     * SimpleDateFormat instances keep mutable parse and format state, so every method that uses
     * one of these shared formats locks on that same instance first.
     */
    private static final DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    private static final DateFormat stampFormat = new SimpleDateFormat("yy-MM-dd_HH:mm:ss");
    final static DateFormat longDateFormat = new SimpleDateFormat("d MMMM yyyy");
    final static DateFormat dateTimeFormat = new SimpleDateFormat("dd MMMM yyyy HH:mm:ss");
    final static DateFormat shortDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * These three values are 1024, 1048576 and 1073741824. formatFileSize uses them as thresholds
     * and divisors.
     */
    private static double byteUnit = 1024;
    private static double kbUnit = byteUnit * byteUnit;
    private static double mbUnit = byteUnit * byteUnit * byteUnit;
    /**
     * The static block sets this to show at most one decimal and drop a trailing ".0", so 1024
     * prints as "1" and 1536 as "1.5".
     */
    private static NumberFormat sizeFormat;

    static {
        sizeFormat = new DecimalFormat();
        sizeFormat.setMaximumFractionDigits(1);
        sizeFormat.setMinimumFractionDigits(0);
    }

    /**
     * The added 0.5 rounds positive results to the nearest pixel before truncation. For example, 3
     * dip at density 1.5 gives 4.5 + 0.5 = 5.0, so the result is 5.
     */
    public static int dipToPx(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Each PreferenceFile maps to its own private preferences file, keyed by its file name.
     */
    public static SharedPreferences getPrefs(Context context, PreferenceFile file) {
        return context.getSharedPreferences(file.getFileName(), Context.MODE_PRIVATE);
    }

    public static SharedPreferences getDefaultPrefs(Context context) {
        return getPrefs(context, PreferenceFile.Default);
    }

    /**
     * This method decodes twice: first only the bounds, to read the original size, then the pixels
     * at a reduced sample size. reqWidth and reqHeight must be non-zero because they are divisors.
     */
    public static Bitmap decodeSampledBitmap(byte[] data, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int origWidth = options.outWidth;
        int origHeight = options.outHeight;
        // Integer division picks the smaller ratio, so neither side drops below the request. A
        // 4000×3000 image asked for at 1000×1000 gives ratios 4 and 3, so the sample size is 3. A
        // request larger than the image gives 0, which BitmapFactory treats as 1.
        int widthScale = origWidth / reqWidth;
        int heightScale = origHeight / reqHeight;
        options.inJustDecodeBounds = false;
        options.inSampleSize = Math.min(widthScale, heightScale);
        options.inPurgeable = true;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    // Walks up the parent fragments looking for one of the given type, then falls back to the fragment's host.
    public static <T> T findAncestorOfType(Fragment fragment, Class<T> ancestorType) {
        T ancestor = null;
        Fragment current = fragment;
        // The loop stops at the first matching parent fragment or when the chain runs out. A match
        // on an ancestor fragment therefore wins over the activity.
        do {
            current = current.getParentFragment();
            if (current != null && ancestorType.isInstance(current)) {
                ancestor = ancestorType.cast(current);
            }
        } while (ancestor == null && current != null);
        // The host is checked only while the fragment is attached; otherwise getActivity() has no
        // host to offer.
        if (ancestor == null && fragment.isAdded()) {
            Object host = fragment.getActivity();
            if (ancestorType.isInstance(host)) {
                ancestor = ancestorType.cast(host);
            }
        }
        return ancestor;
    }

    public static String newRecordingFileName() {
        // The name holds the current epoch milliseconds, so it is unique only to the millisecond.
        return "VoiceRecording_" + new Date().getTime() + ".mp4";
    }

    /**
     * Hours are not wrapped at 24. For example, 3725000 ms gives 1 hour, 2 minutes and 5 seconds,
     * which formats as "01:02:05".
     */
    public static String formatDuration(long millis) {
        long hours = millis / hourMillis;
        long minutes = millis / minuteMillis % 60;
        long seconds = millis / 1000L % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * A null size gives null. Sizes below 1024 print as whole bytes, for example "500B", while
     * 1536 prints as "1.5 KB" and 1048576 as "1 MB".
     */
    public static String formatFileSize(Long sizeBytes) {
        if (sizeBytes == null) return null;
        String result;
        double fileSizeDouble = sizeBytes.doubleValue();
        if (sizeBytes < byteUnit) {
            result = sizeBytes + "B";
        } else if (sizeBytes < kbUnit) {
            result = sizeFormat.format(fileSizeDouble / byteUnit) + " KB";
        } else if (sizeBytes < mbUnit) {
            result = sizeFormat.format(fileSizeDouble / kbUnit) + " MB";
        } else {
            result = sizeFormat.format(fileSizeDouble / mbUnit) + " GB";
        }
        return result;
    }

    public static String hashBase64(String value, int rounds) {
        try {
            // The result is encoded with Base64.DEFAULT, so line wrapping is left on in the output
            // string.
            return Base64.encodeToString(hashBytes(value, rounds), Base64.DEFAULT);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Hash not supported", e);
        }
    }

    public static String formatIsoDate(Date date) {
        if (date == null) return null;
        synchronized (isoFormat) {
            return isoFormat.format(date);
        }
    }

    /**
     * calendar.set changes only the date fields. The time of day stays at the current time, and a
     * month or day beyond its range rolls over into the next month or year.
     */
    public static Date makeDate(int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth);
        return calendar.getTime();
    }

    public static DateParts toDateParts(Date date) {
        // A null date is treated as now, so isSameDay(null, x) asks whether x is today.
        if (date == null) date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        DateParts result = new DateParts();
        result.year = calendar.get(Calendar.YEAR);
        result.month = calendar.get(Calendar.MONTH);
        result.dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        return result;
    }

    public static Date pickerToDate(DatePicker datePicker) {
        return partsToDate(new DateParts(datePicker));
    }

    public static Date partsToDate(DateParts parts) {
        return makeDate(parts.year, parts.month, parts.dayOfMonth);
    }

    /**
     * Each element is copied through its own copy(). The result is always a new ArrayList,
     * whatever the type of the source list.
     */
    public static <T extends Copyable<T>> List<T> copyList(List<T> list) {
        List<T> newList = new ArrayList<T>();
        for(T item: list) {
            T copy = item.copy();
            newList.add(copy);
        }
        return newList;
    }

    /**
     * The copy is always a HashMap, so it keeps the keys but not any iteration order of the source
     * map.
     */
    public static <V extends Copyable<V>> Map<String, V> copyMap(Map<String, V> map) {
        Map<String, V> newMap = new HashMap<String, V>();
        for(Map.Entry<String, V> entry: map.entrySet()) {
            V copy = entry.getValue().copy();
            newMap.put(entry.getKey(), copy);
        }
        return newMap;
    }

    /**
     * The sums are not normalized here. For example, 31 January plus one month yields month 1, day
     * 31, which becomes early March only after partsToDate.
     */
    public static DateParts addToDate(Date date, int years, int months, int days) {
        DateParts parts = toDateParts(date);
        parts.year += years;
        parts.month += months;
        parts.dayOfMonth += days;
        return parts;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static interface Copyable<T> {
        public T copy();
    }

    @SuppressWarnings("UnusedDeclaration")
    public static class DateParts {
        public int year;
        public int month;
        public int dayOfMonth;

        public DateParts() { }

        public DateParts(DatePicker datePicker) {
            year = datePicker.getYear();
            month = datePicker.getMonth();
            dayOfMonth = datePicker.getDayOfMonth();
        }

        public boolean matches(int year, int month, int dayOfMonth) {
            return this.year == year && this.month == month && this.dayOfMonth == dayOfMonth;
        }

        @Override
        public boolean equals(Object otherObject) {
            // Two parts are equal when their three fields match exactly. Unnormalized values such
            // as day 32 therefore never equal the normalized date they stand for.
            if (otherObject == null) return false;
            DateParts otherParts = (DateParts) otherObject;
            return matches(otherParts.year, otherParts.month, otherParts.dayOfMonth);
        }
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // When nothing has focus, a fresh view is used instead, so the hide request always has a
        // window token to pass.
        if (view == null) view = new View(activity);

        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void dismissProgressDialog(FragmentManager fragmentManager) {
        // Pending transactions are run first, so a dialog whose show() was only just committed can
        // be found by its tag.
        fragmentManager.executePendingTransactions();
        ProgressDialogFragment progressDialog = findProgressDialog(fragmentManager);
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
            // Running pending transactions again removes the dismissed fragment right away, so a
            // following showProgressDialog does not find the old one.
            fragmentManager.executePendingTransactions();
        }
    }

    public static void showProgressDialog(FragmentManager fragmentManager, String title, String message) {
        // Only one dialog is kept under the shared tag. Any existing one is dismissed before the
        // new one is added.
        if (findProgressDialog(fragmentManager) != null) {
            dismissProgressDialog(fragmentManager);
        }
        ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance(title, message);
        dialogFragment.show(fragmentManager, "GeneralProgressDialog");
    }

    public static void deleteRecursively(File fileOrDirectory) {
        // Children are deleted first because a directory can be removed only once it is empty. The
        // result of each delete is not checked.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursively(child);
        fileOrDirectory.delete();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static <T> boolean objectsEqual(T left, T right) {
        // This is a null-safe equality check: two nulls are equal, and null never equals a
        // non-null value.
        return left != null ? left.equals(right) : right == null;
    }

    public static boolean isStrongPassword(String string) {
        if (string.length() < 6)
            return false;
        // A password passes when it has at least six characters and at least one digit or one
        // uppercase ASCII letter. For example, "abcdef" fails and "abcde1" passes.
        return string.matches(".*\\d+.*") || string.matches(".*[A-Z]+.*");
    }

    /**
     * The items in their order, without the null ones: those that could not be read.
     */
    public static <T> T[] withoutNulls(T[] items) {
        List<T> kept = new ArrayList<>(Arrays.asList(items));
        kept.removeAll(Collections.singleton(null));
        // Passing a zero-length copy of the input gives toArray the array's runtime element type,
        // so the result is a real T[] rather than an Object[].
        return kept.toArray(Arrays.copyOf(items, 0));
    }

    public static boolean isSameDay(Date date, Date date2) {
        DateParts parts = toDateParts(date);
        DateParts parts2 = toDateParts(date2);
        return parts.equals(parts2);
    }

    public static byte[] readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

        int bytesRead;
        byte[] nextBytes = new byte[1024];

        // The stream is read in 1 KB chunks until end of stream. It is left open, so the caller
        // must close it.
        while ((bytesRead = stream.read(nextBytes)) != -1) {
            byteStream.write(nextBytes, 0, bytesRead);
        }

        return byteStream.toByteArray();
    }

    public static byte[] iteratedSha256(String salt64, String source, int rounds) throws NoSuchAlgorithmException {

        // Hashing covers the decoded salt bytes, when a salt is given, followed by the UTF-8
        // source. That digest is then hashed again `rounds` more times, so there are rounds + 1
        // SHA-256 passes in total.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.reset();
        byte[] input;

        try {
            if (salt64 != null) {
                byte[] salt = Base64.decode(salt64.getBytes("UTF-8"), Base64.DEFAULT);	// base64 encoded
                digest.update(salt);									// salt is raw bytes
            }
            byte[] bytes = source.getBytes("UTF-8");						// pw utf-8 encoded
            input = digest.digest(bytes);									// hash this single time
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 UnsupportedTextEncoding");

        }

        // Each digest() call also resets the digest, so every round hashes only the previous
        // 32-byte result.
        for (int i = 0; i < rounds; i++)
            input = digest.digest(input);									// rehash the hash a further `rounds` times

        return input;
    }

    public static byte[] hashBytes(String value, int rounds) throws NoSuchAlgorithmException {
        return iteratedSha256(null, value, rounds);
    }

    public static String nowTimestamp() {
        Date date = new Date();
        synchronized (stampFormat) {
            return stampFormat.format(date);
        }
    }

    public static String formatShortDate(Date date) {
        if (date == null) return null;
        synchronized (shortDateFormat) {
            return shortDateFormat.format(date);
        }
    }

    /**
     * This method returns null for null, empty or unparseable input. The pattern expects a numeric
     * offset such as +0000 after the seconds.
     */
    public static Date parseIsoDate(String isoString) {
        Date result = null;
        if (isoString != null && isoString.length() != 0) {
            synchronized (isoFormat) {
                try {
                    result = isoFormat.parse(isoString);
                } catch (ParseException ignored) {
                }
            }
        }
        return result;
    }

    public static ProgressDialogFragment findProgressDialog(FragmentManager fragmentManager) {
        return (ProgressDialogFragment) fragmentManager.findFragmentByTag("GeneralProgressDialog");
    }

    public static String exportFolderName() {
        return "MyCPD Exports";
    }

    public static String formatLongDate(Date date) {
        if (date == null) return null;
        synchronized (longDateFormat) {
            return longDateFormat.format(date);
        }
    }

    public static boolean isAlphanumeric(String string) {
        // Only ASCII letters and digits are accepted, and the empty string matches too.
        if (string.matches("^[a-zA-Z0-9]*$")) {
            return true;
        }
        return false;
    }

    public static File getExportDirectory() {
        File publicDir = Environment.getExternalStorageDirectory();
        return new File(publicDir, exportFolderName());
    }

    public static String getFileExtension(String filename) {
        String ext;
        // Consider some examples. "archive.tar.gz" gives "gz". "file" and "file." give null,
        // because split drops trailing empty pieces. "name.t-x" gives null, because its last piece
        // is not alphanumeric.
        String[] parts = filename.split("\\.");
        if (parts.length > 1) {
            String lastToken = parts[parts.length - 1];
            ext = isAlphanumeric(lastToken) ? lastToken : null;
        } else
            ext = null;
        return ext;
    }

    public static String formatDateTime(Date date) {
        if (date == null) return null;
        synchronized (dateTimeFormat) {
            return dateTimeFormat.format(date);
        }
    }

    public static String hashSingle(String value) {
        // Here one round means two SHA-256 passes over the value, with no salt.
        return hashBase64(value, 1);
    }

    public static class ProgressDialogFragment extends DialogFragment {
        /**
         * Title and message go into the arguments Bundle, so they are still available when the
         * framework recreates the fragment.
         */
        public static ProgressDialogFragment newInstance(String title, String message) {
            ProgressDialogFragment dialogFragment = new ProgressDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putString("message", message);
            dialogFragment.setArguments(bundle);
            return dialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog progressDialog = new ProgressDialog(getActivity());
            String title = getArguments().getString("title");
            if (title != null) progressDialog.setTitle(title);
            String message = getArguments().getString("message");
            if (message != null) progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // The back key is consumed, and together with the non-cancelable flags this
                    // leaves dismissProgressDialog as the only way to close the dialog.
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
            return progressDialog;
        }
    }

    /**
     * These are read by formatDuration. Static fields are set before any static method can run,
     * even though they are declared further down.
     */
    private static long hourMillis = 60 * 60 * 1000;
    private static long minuteMillis = 60 * 1000;

    // One-shot gate: await() blocks until open() has been called.
    public static class Latch {

        /**
         * Once set, the flag is never cleared, so every await() after open() returns at once.
         */
        private boolean open = false;
        private ReentrantLock lock = new ReentrantLock();
        private Condition condition = lock.newCondition();

        public void open() {
            lock.lock();
            open = true;
            condition.signalAll();
            lock.unlock();
        }

        public void await() {
            lock.lock();
            // The loop rechecks the flag after each wake-up. Waiting ignores interrupts, so
            // await() returns only once open() has run.
            while (!open)
                condition.awaitUninterruptibly();
            lock.unlock();
        }
    }

    /**
     * Tags are ordered by their text, ignoring case.
     */
    public static final Comparator<Tag> byNameComparator = new Comparator<Tag>() { @Override public int compare(Tag left, Tag right) {
        return left.getText().compareToIgnoreCase(right.getText());
    }};

    public static final Comparator<String> caseInsensitiveOrder = new Comparator<String>() { @Override public int compare(String lhs, String rhs) {
        return lhs.compareToIgnoreCase(rhs);
    }};

	/**
	 * The list is fetched once, when AppUtils is first initialized, using the context available at
	 * that moment. If that call throws, the whole class fails to initialize.
	 */
	private static List<String> orderList = TagManager.getDomainTags(ImageContextHolder.getContext());

	public static final Comparator<Tag> byListOrderComparator = new Comparator<Tag>() {
		@Override
		public int compare(Tag lhsTag, Tag rhsTag) {
			// Tags are ordered by the position of their text in the domain list. Text not in the
			// list gets -1 and sorts before every listed tag; for example, with the list [A, B],
			// "C" comes before "A".
			Integer lhsIdx = new Integer(orderList.indexOf(lhsTag.getText()));
			Integer rhsIdx = new Integer(orderList.indexOf(rhsTag.getText()));

			return lhsIdx.compareTo(rhsIdx);
		}
	};

	public static final Comparator<String> stringListOrderComparator = new Comparator<String>() {
		@Override
		public int compare(String lhsStr, String rhsStr) {
			// This uses the same position rule as byListOrderComparator, applied to plain strings.
			Integer lhsIdx = Integer.valueOf(orderList.indexOf(lhsStr));
			Integer rhsIdx = Integer.valueOf(orderList.indexOf(rhsStr));

			return lhsIdx.compareTo(rhsIdx);
		}
	};
}
