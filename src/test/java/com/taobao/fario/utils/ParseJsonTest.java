package com.taobao.fario.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.taobao.fario.activity.group.GroupListActivity;
import com.taobao.fario.beans.PageBean;
import com.taobao.fario.beans.group.ActDetail;
import com.taobao.fario.beans.group.ActivityBase;
import com.taobao.fario.beans.group.ActivityComment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ParseJson fills the beans of issue 3 from replies, by field name, as the screens read them. */
@RunWith(RobolectricTestRunner.class)
public class ParseJsonTest {

	/** A page of list rows, read as GroupListActivity reads group_nearby_activities. */
	@Test
	public void fillsPageOfActivityRows() {
		String reply = "{\"code\":200,\"msg\":\"\",\"result\":{\"count\":12,\"index\":10,\"type\":\"1\",\"results\":["
				+ "{\"id\":3,\"subject\":\"登山\",\"place\":\"西湖\",\"startDate\":1700000000000,\"createUserId\":5,"
				+ "\"createUser\":{\"id\":5,\"nickname\":\"阿明\"},\"partner\":[{\"id\":6,\"nickname\":\"Bob\"}],"
				+ "\"imageUrl\":\"\",\"femaleCount\":1,\"maleCount\":2}]}}";
		PageBean<ActivityBase> page = new ParseJson(reply, ActivityBase.class, GroupListActivity.listAttributes)
				.readValue(PageBean.class);

		assertEquals(12, page.getCount());
		assertEquals(10, page.getIndex());
		assertEquals("1", page.getType());
		ActivityBase row = page.getResults().get(0);
		assertEquals(3, row.getId().intValue());
		assertEquals("登山", row.getSubject());
		assertEquals(1700000000000L, row.getStartDate().getTime());
		assertEquals(5, row.getCreateUserId().intValue());
		assertEquals("阿明", row.getCreateUser().getNickname());
		assertEquals("Bob", row.getPartner().get(0).getNickname());
		assertEquals(2, row.getMaleCount());
	}

	/** One activity with nested lists and dates, read from the broadcast as GroupDetailActivity reads it. */
	@Test
	public void fillsDetailBean() {
		String reply = "{\"code\":200,\"msg\":\"\",\"result\":{\"id\":3,\"subject\":\"登山\",\"endDate\":1700003600000,"
				+ "\"latitude\":30.25,\"longitude\":120,\"visibleLevel\":1,\"positived\":true,\"images\":[\"/img/1.jpg\"],"
				+ "\"createUser\":{\"id\":5,\"nickname\":\"阿明\"},\"comments\":[{\"id\":9,\"userId\":6,\"nickName\":\"Bob\","
				+ "\"content\":\"好\",\"gmtCreated\":1700000000000,\"visibleLevel\":1}]}}";
		ActDetail detail = new ParseJson(new Intent().putExtra("results", reply)).readValue(ActDetail.class);

		assertEquals(3, detail.getId().intValue());
		assertEquals(1700003600000L, detail.getEndDate().getTime());
		assertEquals(30.25, detail.getLatitude(), 0);
		assertEquals(120, detail.getLongitude(), 0);
		assertEquals(1, detail.getVisibleLevel());
		assertTrue(detail.isPositived());
		assertEquals("/img/1.jpg", detail.getImages().get(0));
		assertEquals("阿明", detail.getCreateUser().getNickname());
		ActivityComment comment = detail.getComments().get(0);
		assertEquals(6, comment.getUserId().intValue());
		assertEquals("Bob", comment.getNickName());
		assertEquals(1700000000000L, comment.getGmtCreated().getTime());
		assertTrue(comment.isPrivate());
	}
}
