package quararix.ipad.packager;

import static org.junit.Assert.*;

import javax.swing.JTabbedPane;

import org.junit.Test;

public class StartTest {
	@Test
	public void windowShowsTabsAndButtons() throws Exception {
		WindowDriver d = new WindowDriver();
		assertEquals("iOS Packager", d.app.getTitle());
		JTabbedPane tabs = WindowDriver.find(d.app, JTabbedPane.class, t -> true).get(0);
		assertEquals(8, tabs.getTabCount());
		assertEquals("应用信息", tabs.getTitleAt(0));
		assertEquals("iPhone离线资源", tabs.getTitleAt(7));
		assertTrue(d.button(d.app, "打开").isEnabled());
		assertFalse(d.button(d.app, "批量替换").isEnabled());
		assertFalse(d.button(d.app, "打包").isEnabled());
	}
}
