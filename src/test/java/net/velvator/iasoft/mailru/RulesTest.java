/*
 * Checks, without any server, how blog addresses are built and converted between the normal and
 * mobile hosts. It also checks how Mappings treats files that are not a serialized map, and map
 * files given without a folder. Each test gets a fresh temporary folder.
 */
package net.velvator.iasoft.mailru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.velvator.iasoft.mailru.html.Mappings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Правила, на которых держатся методы сохранения: адреса блогов и файлы соответствия.
 */
public class RulesTest {
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void blogAddresses() {
		String normal = "http://blogs.mail.ru/inbox/anna/";
		String mobile = "http://m.blogs.mail.ru/inbox/anna/";
		assertEquals(normal, Blogs.getBlogURL("anna", Domain.INBOX));
		assertEquals(mobile, Blogs.convertURLToMobile(normal));
		// Each conversion leaves an address that is already in the target form unchanged.
		assertEquals(mobile, Blogs.convertURLToMobile(mobile));
		assertEquals(normal, Blogs.convertURLToNormal(mobile));
		assertEquals(normal, Blogs.convertURLToNormal(normal));
	}

	@Test
	public void mappingsRefuseWhatIsNotAMap() throws Exception {
		// Plain text is refused with IllegalArgumentException, even under the usual map file name.
		File text = tmp.newFile("urlToFile.map");
		Files.writeString(text.toPath(), "1.html");
		assertThrows(IllegalArgumentException.class, () -> new Mappings(text.getPath()));

		File list = tmp.newFile();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(list))) {
			out.writeObject(new ArrayList<>(List.of("1.html")));
		}
		// A serialized object that is a List rather than a Map is refused in the same way.
		assertThrows(IllegalArgumentException.class, () -> new Mappings(list.getPath()));
	}

	@Test
	public void mappingsFileWithoutFolder() throws Exception {
		String url = "http://blogs.mail.ru/inbox/anna/0000000000000B01.html";
		File map = new File("urlToFile-RulesTest.map"); // в текущей папке, путь без папки
		try {
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(map))) {
				out.writeObject(new HashMap<>(Map.of(url, "1.html")));
			}
			// The relative file name stored in the map is resolved against the current folder, and
			// an absolute path is returned.
			assertEquals(new File("1.html").getAbsolutePath(), new Mappings(map.getName()).getFile(url));
		} finally {
			// The file lies outside the temporary folder, so it has to be deleted here.
			map.delete();
		}
	}
}
