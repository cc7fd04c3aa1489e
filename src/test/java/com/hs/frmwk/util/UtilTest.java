/*
 * Checks the limited filename filters and the object pools. Each limited filter is built with a
 * cap of 2, uses it up across listings and gets it back through initialize. The pool tests
 * configure pools from Properties text and check what a borrowed object looks like after it has
 * been returned.
 */
package com.hs.frmwk.util;

import static org.junit.Assert.*;

import com.hs.frmwk.util.io.LimitedAwkFilenameFilter;
import com.hs.frmwk.util.io.LimitedGlobFilenameFilter;
import com.hs.frmwk.util.io.LimitedPerl5FilenameFilter;
import com.hs.frmwk.util.pool.ArrayListPool;
import com.hs.frmwk.util.pool.BeanPool;
import com.hs.frmwk.util.pool.ComponentPool;
import com.hs.frmwk.util.pool.ContainerPool;
import com.hs.frmwk.util.pool.HashMapPool;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;

import org.apache.avalon.framework.activity.Disposable;
import org.apache.avalon.framework.activity.Initializable;
import org.junit.Test;

public class UtilTest {
	@Test
	public void limitedFiltersCapMatchesUntilInitialized() throws Exception {
		File dir = Files.createTempDirectory("filters").toFile();
		String[] names = { "a1.txt", "a2.txt", "a3.txt", "b.log" };
		for( int i = 0; i < names.length; i++ ) new File(dir, names[i]).createNewFile();
		// Three of the four names match each pattern; with 0 and 2 after the pattern each filter
		// may accept two, and that cap holds across listings until initialize.
		Initializable[] filters = { new LimitedGlobFilenameFilter("a*.txt", 0, 2),
			new LimitedAwkFilenameFilter("^a.*\\.txt$", 0, 2), new LimitedPerl5FilenameFilter("a.*\\.txt", 0, 2) };
		for( int i = 0; i < filters.length; i++ ){
			FilenameFilter filter = (FilenameFilter) filters[i];
			List all = Arrays.asList(names).subList(0, 3);
			String[] first = dir.list(filter);
			assertEquals(2, first.length);
			// Which two are listed is not fixed, only that they come from the three matches.
			assertTrue(all.containsAll(Arrays.asList(first)));
			assertEquals(0, dir.list(filter).length);
			filters[i].initialize();
			assertEquals(2, dir.list(filter).length);
		}
		LimitedGlobFilenameFilter unlimited = new LimitedGlobFilenameFilter("a*.txt");
		assertEquals(3, dir.list(unlimited).length);
	}

	public static class Bean implements Initializable, Disposable {
		/**
		 * Static so the test can count disposals made inside the pool.
		 */
		static int disposed = 0;
		boolean initialized = false;
		public void initialize() { initialized = true; }
		public void dispose() { disposed++; }
	}

	static ContainerPool pool(ContainerPool pool, String settings) throws Exception {
		Properties props = new Properties();
		props.load(new java.io.StringReader(settings));
		pool.configure(props);
		return pool;
	}

	@Test
	public void containersComeBackEmpty() throws Exception {
		// maxIdle=1 keeps the returned list, so the next borrow gives the same instance, emptied
		// on return.
		ContainerPool lists = pool(new ArrayListPool(), "maxIdle=1");
		ArrayList list = (ArrayList) lists.borrowObject();
		list.add("x");
		lists.returnObject(list);
		assertSame(list, lists.borrowObject());
		assertTrue(list.isEmpty());
		// ComponentPool wraps HashMapPool and must give the same map back empty.
		ContainerPool maps = pool(new ComponentPool(new HashMapPool()), "maxIdle=1");
		Map map = (Map) maps.borrowObject();
		map.put("k", "v");
		maps.returnObject(map);
		assertSame(map, maps.borrowObject());
		assertTrue(map.isEmpty());
	}

	@Test
	public void beanPoolInitializesDisposesAndFails() throws Exception {
		// maxActive=1 with exhaustedActionOption=fail: a second borrow while the first bean is out
		// throws NoSuchElementException, and returning the bean disposes it once.
		ContainerPool beans = pool(new BeanPool(Bean.class), "maxActive=1\nexhaustedActionOption=fail");
		Bean bean = (Bean) beans.borrowObject();
		assertTrue(bean.initialized);
		try{
			beans.borrowObject();
			fail("borrowed past maxActive");
		}catch(NoSuchElementException e){
		}
		int disposed = Bean.disposed;
		beans.returnObject(bean);
		assertEquals(disposed + 1, Bean.disposed);
	}
}
