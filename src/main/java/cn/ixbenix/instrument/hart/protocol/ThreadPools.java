/*
 * Lazily creates two shared executors, a four-thread pool and a single-thread executor, on the
 * first accessor call; the public fields read null until then.
 */
package cn.ixbenix.instrument.hart.protocol;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPools {
	public static ExecutorService fixedPool;
	public static ExecutorService singlePool;
	
	public static ExecutorService fixedPool(){
		if (fixedPool == null) {
			fixedPool = Executors.newFixedThreadPool(4);
		}
		return fixedPool;
	}
	
	public static ExecutorService singlePool(){
		if(singlePool == null){
			singlePool = Executors.newSingleThreadExecutor();
		}
		return singlePool;
	}
}
