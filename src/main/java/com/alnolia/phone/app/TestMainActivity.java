/*
 * Test screen that opens DetailActivity either for fixed sample titles or for values typed into a
 * form. onClick sends each of the four buttons to a method that builds an intent with id, type,
 * productId and title extras. Any exception while building or starting that intent shows a long
 * toast and logs the message under the PlayerTestActivity tag.
 */
package com.alnolia.phone.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alnolia.phone.DetailActivity;
import com.quavelio.kankan.R;

/**
 * 测试代码,直接跳播放页面
 */
public class TestMainActivity extends Activity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_testmain);

        // All four buttons share this activity as their listener, and onClick tells them apart by
        // view id.
        findViewById(R.id.test_movie).setOnClickListener(this);
        findViewById(R.id.test_tv).setOnClickListener(this);
        findViewById(R.id.test_short_video).setOnClickListener(this);
        findViewById(R.id.play).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // A view id without a matching case is ignored.
        switch (view.getId()){
            case R.id.test_movie:
                openMovieDetail();
            break;
            case R.id.test_tv:
                openTvDetail();
            break;
            case R.id.test_short_video:
                openShortVideoDetail();
            break;
            case R.id.play:
                playFromInput();
            break;
        }
    }

    private void openMovieDetail(){
        try {
            Intent intent = new Intent(this, DetailActivity.class);
            // The samples use type 1 for the movie, 2 for the series and 102 for the short video,
            // each with productId 0, and all are passed as int extras.
            intent.putExtra("id", 19572);
            intent.putExtra("type", 1);
            intent.putExtra("productId", 0);
            intent.putExtra("title", "限时追捕");
            startActivity(intent);
        } catch (Exception e) {
            // The same toast appears for every failure, including an undeclared activity, which
            // makes startActivity throw ActivityNotFoundException.
            Toast.makeText(getApplicationContext(), "播放器插件不存在",
                    Toast.LENGTH_LONG).show();
            Log.e("PlayerTestActivity", "error = " + e.getMessage());
        }
    }

    private void openTvDetail(){
        try {
            Intent intent = new Intent(this, DetailActivity.class);
            intent.putExtra("id", 84705);
            intent.putExtra("type", 2);
            intent.putExtra("productId", 0);
            intent.putExtra("title", "大汉情缘之云中歌");
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "播放器插件不存在",
                    Toast.LENGTH_LONG).show();
            Log.e("PlayerTestActivity", "error = " + e.getMessage());
        }
    }

    private void openShortVideoDetail(){
        try {
            Intent intent = new Intent(this, DetailActivity.class);
            intent.putExtra("id", 415686);
            intent.putExtra("type", 102);
            intent.putExtra("productId", 0);
            intent.putExtra("title", "解读中国古老的“床上文化”");
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "播放器插件不存在",
                    Toast.LENGTH_LONG).show();
            Log.e("PlayerTestActivity", "error = " + e.getMessage());
        }
    }

    /**
     * Reads id, type and productId as text and checks them in that order; the first empty field
     * stops the launch with a short toast.
     */
    private void playFromInput(){
        String idStr = ((EditText)findViewById(R.id.id_input)).getText().toString();
        String typeStr = ((EditText)findViewById(R.id.type_input)).getText().toString();
        String productIdStr = ((EditText)findViewById(R.id.productid_input)).getText().toString();

        // Only an exactly empty string is rejected; input made only of spaces passes this check
        // and then fails in parseInt.
        if("".equals(idStr)){
            Toast.makeText(getApplicationContext(), "影片id不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        if("".equals(typeStr)){
            Toast.makeText(getApplicationContext(), "影片type不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        if("".equals(productIdStr)){
            Toast.makeText(getApplicationContext(), "影片productId不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            Intent intent = new Intent(this, DetailActivity.class);
            // Non-numeric input such as 12a makes parseInt throw NumberFormatException, which is
            // caught below and reported with the same long toast as a launch failure.
            intent.putExtra("id", Integer.parseInt(idStr));
            intent.putExtra("type", Integer.parseInt(typeStr));
            intent.putExtra("productId", Integer.parseInt(productIdStr));
            // The title is optional and may be passed as an empty string.
            intent.putExtra("title", ((EditText)findViewById(R.id.title_input)).getText().toString());
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "播放器插件不存在",
                    Toast.LENGTH_LONG).show();
            Log.e("PlayerTestActivity", "error = " + e.getMessage());
        }
    }
}
