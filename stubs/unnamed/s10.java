// Stand-in for the photo-picker library's picker (obfuscated name kept): a dialog with a grid of the given image files.
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class s10 {

    private final Activity activity;
    private final ArrayList<String> paths;
    private int headerColor, frameColor, columns = 3;
    private String title;
    private y10 theme = y10.WHITE;

    private s10(Activity activity, ArrayList<String> paths) {
        this.activity = activity;
        this.paths = paths;
    }

    public static s10 a(Activity activity, ArrayList<String> paths) {
        return new s10(activity, paths);
    }

    // Title bar colour.
    public void c(int colorRes) {
        headerColor = ContextCompat.getColor(activity, colorRes);
    }

    public void a(String title) {
        this.title = title;
    }

    public void a(y10 theme) {
        this.theme = theme;
    }

    public void b(int columns) {
        this.columns = columns;
    }

    // Frame colour around each photo.
    public void a(int colorRes) {
        frameColor = ContextCompat.getColor(activity, colorRes);
    }

    public void a() {
        TextView header = new TextView(activity);
        header.setText(title);
        header.setTextColor(Color.WHITE);
        header.setTextSize(20);
        header.setPadding(32, 24, 32, 24);
        header.setBackgroundColor(headerColor);
        GridView grid = new GridView(activity);
        grid.setNumColumns(columns);
        grid.setBackgroundColor(theme == y10.WHITE ? Color.WHITE : 0xFF212121);
        int cell = activity.getResources().getDisplayMetrics().widthPixels / columns;
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return paths.size();
            }

            @Override
            public Object getItem(int position) {
                return paths.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView image = new ImageView(activity);
                image.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cell));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setPadding(4, 4, 4, 4);
                image.setBackgroundColor(frameColor);
                // Decoded downsampled to about the cell's width.
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(paths.get(position), o);
                o.inSampleSize = Math.max(1, o.outWidth / cell);
                o.inJustDecodeBounds = false;
                image.setImageBitmap(BitmapFactory.decodeFile(paths.get(position), o));
                return image;
            }
        });
        new AlertDialog.Builder(activity).setCustomTitle(header).setView(grid).show();
    }
}
