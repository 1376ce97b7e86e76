/*
 * Tests the user and profile rows kept in got.db without launching the app: DBWrapper is
 * initialised before each test, rows are inserted through UserDao and ProfilesDao and read back
 * through DBWrapper. getProfiles returns only the signed-in user's group (two of the three rows),
 * and saveProfile changes the row with the same group and user instead of adding one.
 */
package jp.ne.gallenor.got.api.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.ne.gallenor.got.api.db.dao.ProfilesDao;
import jp.ne.gallenor.got.api.db.dao.UserDao;
import jp.ne.gallenor.got.api.db.entity.Profile;
import jp.ne.gallenor.got.api.db.entity.User;

/** Job 58: the signed-in user and the group's profiles kept in got.db. */
@RunWith(RobolectricTestRunner.class)
public class LocalDbTest {

    /**
     * Runs before each test so that every DBHelper.open() call has the application context.
     */
    @Before
    public void setUp() {
        DBWrapper.init(RuntimeEnvironment.getApplication());
    }

    private static Profile profile(int groupId, int userId, String nickname, String icon) {
        Profile p = new Profile();
        p.setGroupId(groupId);
        p.setUserId(userId);
        p.setNickname(nickname);
        p.setIcon(icon);
        return p;
    }

    @Test
    public void storesTheUserAndTheGroupsProfilesAndUpdatesARowInPlace() {
        // A fresh Robolectric application starts with no user row.
        assertNull(DBWrapper.getUser());
        User user = new User();
        user.setUserId(7);
        user.setGroupId(3);
        UserDao users = new UserDao(DBHelper.open());
        // deleteAll before insert leaves exactly one user row for getUser to return.
        users.deleteAll();
        users.insert(user);

        ProfilesDao profiles = new ProfilesDao(DBHelper.open());
        profiles.insert(profile(3, 7, "たろう", "face_boy_a_red"));
        profiles.insert(profile(3, 8, "はなこ", "face_girl_a"));
        profiles.insert(profile(4, 9, "よそのひと", "face_mama_red"));

        assertEquals(7, DBWrapper.getUser().getUserId());
        assertEquals(3, DBWrapper.getUser().getGroupId());
        List<Profile> group = DBWrapper.getProfiles();
        // The group 4 profile is left out, because the user's group is 3.
        assertEquals(2, group.size());
        assertEquals("たろう", DBWrapper.getProfile(DBWrapper.getUser()).getNickname());

        // Same group 3 and user 7 as an existing row, so the count stays 2 and the row is changed
        // in place.
        DBWrapper.saveProfile(profile(3, 7, "たろちゃん", "face_boy_b"));
        assertEquals(2, DBWrapper.getProfiles().size());
        Profile saved = DBWrapper.getProfile(DBWrapper.getUser());
        // Relies on Profile.equals comparing the four fields that were set.
        assertEquals(profile(3, 7, "たろちゃん", "face_boy_b"), saved);
    }
}
