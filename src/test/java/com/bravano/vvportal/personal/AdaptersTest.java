/*
 * Tests the personal pages' list adapters without an activity. Each adapter is bound to a
 * RecyclerView that is measured and laid out by hand, so its rows exist at once. The tests then
 * read each row's texts and cover size, the book-type flag visibility, and the positions reported
 * by the read button through setOnItemChildClickListener.
 */
package com.bravano.vvportal.personal;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.bean.Book;
import com.bravano.vvportal.entity.BookItemExt;
import com.bravano.vvportal.entity.ClassroomItem;
import com.bravano.vvportal.entity.ReadRecordItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.touchv.aLKlFr.R;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest extends PortalTestBase {
    /**
     * Expected cover sizes. A cover is always this width, with its height being either height or
     * width, which makes it square.
     */
    private final int width = BaseApplication.instance.getResources().getDimensionPixelSize(R.dimen.purchase_book_width);
    private final int height = BaseApplication.instance.getResources().getDimensionPixelSize(R.dimen.purchase_book_height);

    private static RecyclerView show(RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(BaseApplication.instance);
        list.setLayoutManager(new LinearLayoutManager(BaseApplication.instance));
        list.setAdapter(adapter);
        // Measuring and laying out at a fixed 480 by 2000 creates the row views immediately.
        // Nothing scrolls, so getChildAt(position) is the row for that adapter position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    private static Book book(int id, int type, String name, String author) {
        Book book = new Book();
        book.id = id;
        book.type = type;
        book.name = name;
        book.author = author;
        // The identifier is derived from the id, for example book(2, ...) gets "b2".
        book.identifier = "b" + id;
        return book;
    }

    /**
     * Checks one row's cover layout params: the width is always the dimen width and the height is
     * given. It also checks whether the type flag is shown.
     */
    private void assertCover(RecyclerView list, int position, int coverHeight, int flagVisibility) {
        View cover = list.getChildAt(position).findViewById(R.id.iv_read_record);
        assertEquals(width, cover.getLayoutParams().width);
        assertEquals(coverHeight, cover.getLayoutParams().height);
        assertEquals(flagVisibility, list.getChildAt(position).findViewById(R.id.iv_book_type_flag).getVisibility());
    }

    @Test
    public void classroomRowsShowTheCallersList() {
        List<ClassroomItem> items = new ArrayList<>();
        for (String name : new String[]{"Class 1", "Class 2"}) {
            ClassroomItem item = new ClassroomItem();
            item.name = name;
            item.teacherName = "Ms " + name;
            items.add(item);
        }
        ClassroomAdapter adapter = new ClassroomAdapter(items);
        RecyclerView list = show(adapter);
        // The adapter's data equals the list passed to its constructor.
        assertEquals(items, adapter.getData());
        assertEquals("Class 2", text(list, 1, R.id.tv_classroom_name));
        assertEquals("Ms Class 1", text(list, 0, R.id.tv_classroom_teacher));
    }

    @Test
    public void readRecordRowsSizeTheirCoversAndReportTheReadButton() {
        ReadRecordAdapter adapter = new ReadRecordAdapter();
        List<Integer> clicked = new ArrayList<>();
        adapter.setOnItemChildClickListener((a, view, position) -> clicked.add(position));
        adapter.setList(Arrays.asList(book(1, 1, "Sea Stories", "Ann Lee"), book(2, 4, "Square Tales", "Du Fei")));
        RecyclerView list = show(adapter);
        assertEquals("Square Tales", text(list, 1, R.id.tv_read_record_name));
        assertEquals("Ann Lee", text(list, 0, R.id.tv_read_record_author));
        // A Book of type 1 gets a full-height cover, width by height. A Book of type 4 gets a
        // square cover, width by width. Both show the type flag.
        assertCover(list, 0, height, View.VISIBLE);
        assertCover(list, 1, width, View.VISIBLE);
        list.getChildAt(1).findViewById(R.id.btn_read_record).performClick();
        // Clicking the read button in the second row reports position 1 to the child click
        // listener.
        assertEquals(Arrays.asList(1), clicked);
    }

    @Test
    public void readRecordItemsFlagOnlyBooks() {
        ReadRecordItem bookItem = new ReadRecordItem();
        bookItem.book = book(3, 4, "Song Box", "Cai Yu");
        ReadRecordItem other = new ReadRecordItem();
        BookItemExt ext = new BookItemExt();
        ext.name = "Science Corner";
        ext.author = "Lab";
        ext.coverName = "corner.png";
        other.book = ext;
        ReadRecordItemAdapter adapter = new ReadRecordItemAdapter();
        List<Integer> clicked = new ArrayList<>();
        adapter.setOnItemChildClickListener((a, view, position) -> clicked.add(position));
        adapter.setList(Arrays.asList(bookItem, other));
        RecyclerView list = show(adapter);
        assertEquals("Science Corner", text(list, 1, R.id.tv_read_record_name));
        assertEquals("Cai Yu", text(list, 0, R.id.tv_read_record_author));
        // A record wrapping a type 4 Book gets a square cover and a visible flag. A record holding
        // a BookItemExt gets a full-height cover with the flag GONE.
        assertCover(list, 0, width, View.VISIBLE);
        assertCover(list, 1, height, View.GONE);
        list.getChildAt(0).findViewById(R.id.btn_read_record).performClick();
        assertEquals(Arrays.asList(0), clicked);
    }
}
