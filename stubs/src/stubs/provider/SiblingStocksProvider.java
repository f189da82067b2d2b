package stubs.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.torlelor.android.tablet.managers.BloombergProviderClient;

/**
 * Stand-in for the sibling app's portfolio provider, the one managers/{B}ProviderClient queries
 * for "MyStocks" on the first run. It answers every query with a fixed list of three securities
 * known to the stand-in server, in the column order the client reads (id, ticker, name, position,
 * price). Only a test or a run registers it, under AUTHORITY (e.g.
 * Robolectric.setupContentProvider(SiblingStocksProvider.class, SiblingStocksProvider.AUTHORITY));
 * the app's manifest does not.
 */
public class SiblingStocksProvider extends ContentProvider {

    /** The authority of the client's query uri. */
    public static final String AUTHORITY = clientAuthority();

    public static final String[] TICKERS = {"ACME:US", "BOLT:US", "CRAN:US"};

    private static String clientAuthority() {
        try {
            java.lang.reflect.Field f = BloombergProviderClient.class.getDeclaredField("BlpUri");
            f.setAccessible(true);
            return Uri.parse((String) f.get(null)).getAuthority();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor c = new MatrixCursor(new String[] {"_id", "Ticker", "Name", "Position", "Price"});
        c.addRow(new Object[] {1, TICKERS[0], "Acme Widgets Inc", 100f, 41.5f});
        c.addRow(new Object[] {2, TICKERS[1], "Bolt Motors", 20f, 12.25f});
        c.addRow(new Object[] {3, TICKERS[2], "Cran Foods", 0f, 0f});
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
