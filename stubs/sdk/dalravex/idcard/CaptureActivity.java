package dalravex.idcard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;

import dalravex.exocrengine.EXIDCardResult;

/**
 * Stand-in for the ID-card OCR SDK's scanning camera (a device part, not served here). It opens no
 * camera and recognises nothing: a run or test hands in the card to "scan" beforehand in
 * nextCard (and, if it likes, the photo of it in nextImage). When started, the activity takes that
 * card (each card is used once), puts the photo into IDCardFrontFullImage (type 1) or
 * IDCardBackFullImage (any other type), and finishes with result REQUEST_DATA_ENTRY (equal to
 * RESULT_OK) and the card as Parcelable extra "dalravex.idcard.scanResult". Without a photo it
 * draws a plain 856x540 card image holding the card's fields. With no card handed in it finishes
 * with RESULT_CANCELED and no data. The boolean extra "ShouldFront" is kept in lastShouldFront.
 */
public class CaptureActivity extends Activity {
    public static final String EXTRA_SHOULD_FRONT = "ShouldFront";
    public static final String EXTRA_SCAN_RESULT = "dalravex.idcard.scanResult";

    /** Result code of a recognised card. */
    public static final int REQUEST_DATA_ENTRY = RESULT_OK;

    public static Bitmap IDCardFrontFullImage;
    public static Bitmap IDCardBackFullImage;

    /** The card the next start returns; cleared when taken. */
    public static EXIDCardResult nextCard;
    /** The photo of the next card; cleared when taken. */
    public static Bitmap nextImage;
    /** The "ShouldFront" extra of the last start. */
    public static boolean lastShouldFront;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastShouldFront = getIntent().getBooleanExtra(EXTRA_SHOULD_FRONT, true);

        EXIDCardResult card;
        Bitmap image;
        synchronized (CaptureActivity.class) {
            card = nextCard;
            image = nextImage;
            nextCard = null;
            nextImage = null;
        }
        if (card == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        if (image == null) {
            image = drawCard(card);
        }
        if (card.type == 1) {
            IDCardFrontFullImage = image;
        } else {
            IDCardBackFullImage = image;
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_SCAN_RESULT, card);
        setResult(REQUEST_DATA_ENTRY, data);
        finish();
    }

    private static Bitmap drawCard(EXIDCardResult card) {
        Bitmap bitmap = Bitmap.createBitmap(856, 540, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(0xF2, 0xF2, 0xEE));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(36);
        if (card.type == 1) {
            canvas.drawText(String.valueOf(card.cardnum), 60, 460, paint);
        } else {
            canvas.drawText(String.valueOf(card.office), 60, 400, paint);
            canvas.drawText(String.valueOf(card.validdate), 60, 460, paint);
        }
        return bitmap;
    }
}
