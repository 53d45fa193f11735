/*
 * Holds a static catalogue of Linux kernel parameters the app can tune, in three groups (virtual
 * memory, kernel and file system) plus one combined list. Each parameter first gets three String
 * constants: its dotted sysctl key, the matching file under /proc/sys, and a default value kept as
 * text. A row in a tweak array then bundles those three with a string resource id, an editor kind
 * from SysctlEditor, a start, end and step for that editor, and a suffix string. Readers pick
 * fields out of a row by the INDEX_ constants at the end and cast each element, so the row layout
 * and those constants must stay in step.
 */
package com.valdaza.apps.sysctl.conf.util;

import com.valdaza.apps.sysctl.conf.util.SysctlHelper.SysctlEditor;
import com.jrummyapps.cpucontrol.R;

/**
 * Every member is a public static final constant and there is no instance state, so the class is
 * read only through its static fields.
 */
public class Consts {

    /**
     * Each setting follows the same three-constant pattern. The path is the key with /proc/sys/ in
     * front and each dot turned into a slash, so vm.min_free_kbytes becomes
     * /proc/sys/vm/min_free_kbytes. Both spellings are held literally rather than one being
     * derived from the other, so renaming one means renaming the other.
     */
    public static final String VM_MIN_FREE_KBYTES = "vm.min_free_kbytes";
    public static final String VM_MIN_FREE_KBYTES_FILE = "/proc/sys/vm/min_free_kbytes";
    /**
     * The default is text, not an int, and goes into INDEX_DEFVALUE. 4096 is 4 × 1024, so it lies
     * on this row's 1024 to 16384 grid of 1024-sized steps.
     */
    public static final String VM_MIN_FREE_KBYTES_DEFVALUE = "4096";

    /**
     * The default of 10 equals the start value of this row's 10 to 100 range, so it sits at the
     * lowest position.
     */
    public static final String VM_VFS_CACHE_PRESSURE = "vm.vfs_cache_pressure";
    public static final String VM_VFS_CACHE_PRESSURE_FILE = "/proc/sys/vm/vfs_cache_pressure";
    public static final String VM_VFS_CACHE_PRESSURE_DEFVALUE = "10";

    public static final String VM_SWAPPINESS = "vm.swappiness";
    public static final String VM_SWAPPINESS_FILE = "/proc/sys/vm/swappiness";
    /**
     * 70 is 10 + 6 × 10, the seventh of the ten positions from 10 to 100 in steps of 10.
     */
    public static final String VM_SWAPPINESS_DEFVALUE = "70";

    /**
     * The hyphen in the key is kept unchanged in the path; only dots map to slashes.
     */
    public static final String VM_PAGE_CLUSTER = "vm.page-cluster";
    public static final String VM_PAGE_CLUSTER_FILE = "/proc/sys/vm/page-cluster";
    public static final String VM_PAGE_CLUSTER_DEFVALUE = "3";

    public static final String VM_DIRTY_RATIO = "vm.dirty_ratio";
    public static final String VM_DIRTY_RATIO_FILE = "/proc/sys/vm/dirty_ratio";
    /**
     * 80 is 16 × 5, a point on this row's 0 to 100 range in steps of 5, which has 21 positions.
     */
    public static final String VM_DIRTY_RATIO_DEFVALUE = "80";

    public static final String VM_DIRTY_BACKGROUND_RATIO = "vm.dirty_background_ratio";
    public static final String VM_DIRTY_BACKGROUND_RATIO_FILE = "/proc/sys/vm/dirty_background_ratio";
    /**
     * 60 is also a multiple of this row's step of 5 within 0 to 100.
     */
    public static final String VM_DIRTY_BACKGROUND_RATIO_DEFVALUE = "60";

    public static final String VM_DIRTY_EXPIRE_CENTISECS = "vm.dirty_expire_centisecs";
    public static final String VM_DIRTY_EXPIRE_CENTISECS_FILE = "/proc/sys/vm/dirty_expire_centisecs";
    public static final String VM_DIRTY_EXPIRE_CENTISECS_DEFVALUE = "250";

    public static final String VM_DIRTY_WRITEBACK_CENTISECS = "vm.dirty_writeback_centisecs";
    public static final String VM_DIRTY_WRITEBACK_CENTISECS_FILE = "/proc/sys/vm/dirty_writeback_centisecs";
    public static final String VM_DIRTY_WRITEBACK_CENTISECS_DEFVALUE = "500";

    public static final String VM_OOM_KILL_ALLOCATING_TASK = "vm.oom_kill_allocating_task";
    public static final String VM_OOM_KILL_ALLOCATING_TASK_FILE = "/proc/sys/vm/oom_kill_allocating_task";
    /**
     * This 0/1 setting is paired with a CheckBox editor in its row, whose range is 0 to 1 with
     * step 1.
     */
    public static final String VM_OOM_KILL_ALLOCATING_TASK_DEFVALUE = "0";

    public static final String VM_PANIC_ON_OOM = "vm.panic_on_oom";
    public static final String VM_PANIC_ON_OOM_FILE = "/proc/sys/vm/panic_on_oom";
    public static final String VM_PANIC_ON_OOM_DEFVALUE = "0";

    public static final String VM_DROP_CACHES = "vm.drop_caches";
    public static final String VM_DROP_CACHES_FILE = "/proc/sys/vm/drop_caches";
    /**
     * The default of 3 equals this row's end value, the top of its 0 to 3 range of four positions.
     */
    public static final String VM_DROP_CACHES_DEFVALUE = "3";

    public static final String VM_MIN_FREE_ORDER_SHIFT = "vm.min_free_order_shift";
    public static final String VM_MIN_FREE_ORDER_SHIFT_FILE = "/proc/sys/vm/min_free_order_shift";
    /**
     * 4 lies inside this row's 1 to 5 range, as the fourth of its five positions.
     */
    public static final String VM_MIN_FREE_ORDER_SHIFT_DEFVALUE = "4";

    /**
     * VM group of twelve rows, each holding nine elements in the order INDEX_KEY through
     * INDEX_EXTRA. The numeric fields are int literals, autoboxed to Integer inside the Object
     * row, so a reader must cast them back; the key, path, default and suffix are Strings. Worked
     * range for the first row: 1024 to 16384 by 1024 is (16384 − 1024) / 1024 = 15 steps, or 16
     * positions. The same rows appear again, unchanged, at the head of SYSCTL_TWEAKS, so any edit
     * here has to be repeated there.
     */
    public static final Object[][] VM_TWEAKS = new Object[][] {
        {VM_MIN_FREE_KBYTES, VM_MIN_FREE_KBYTES_FILE, VM_MIN_FREE_KBYTES_DEFVALUE, R.string.vm_min_free_kbytes, SysctlEditor.SeekBar, 1024, 16384, 1024, "KB"},
        {VM_VFS_CACHE_PRESSURE, VM_VFS_CACHE_PRESSURE_FILE, VM_VFS_CACHE_PRESSURE_DEFVALUE, R.string.vm_vfs_cache_pressure, SysctlEditor.SeekBar, 10, 100, 10, "%"},
        {VM_SWAPPINESS, VM_SWAPPINESS_FILE, VM_SWAPPINESS_DEFVALUE, R.string.vm_swappiness, SysctlEditor.SeekBar, 10, 100, 10, "%"},
        {VM_PAGE_CLUSTER, VM_PAGE_CLUSTER_FILE, VM_PAGE_CLUSTER_DEFVALUE, R.string.vm_page_cluster, SysctlEditor.SeekBar, 0, 8, 1, ""},
        {VM_DIRTY_RATIO, VM_DIRTY_RATIO_FILE, VM_DIRTY_RATIO_DEFVALUE, R.string.vm_dirty_ratio, SysctlEditor.SeekBar, 0, 100, 5, ""},
        {VM_DIRTY_BACKGROUND_RATIO, VM_DIRTY_BACKGROUND_RATIO_FILE, VM_DIRTY_BACKGROUND_RATIO_DEFVALUE, R.string.vm_dirty_background_ratio, SysctlEditor.SeekBar, 0, 100, 5, "%"},
        {VM_DIRTY_EXPIRE_CENTISECS, VM_DIRTY_EXPIRE_CENTISECS_FILE, VM_DIRTY_EXPIRE_CENTISECS_DEFVALUE, R.string.vm_dirty_expire_centisecs, SysctlEditor.SeekBar, 200, 3000, 200, ""},
        {VM_DIRTY_WRITEBACK_CENTISECS, VM_DIRTY_WRITEBACK_CENTISECS_FILE, VM_DIRTY_WRITEBACK_CENTISECS_DEFVALUE, R.string.vm_dirty_writeback_centisecs, SysctlEditor.SeekBar, 200, 3000, 200, ""},
        {VM_OOM_KILL_ALLOCATING_TASK, VM_OOM_KILL_ALLOCATING_TASK_FILE, VM_OOM_KILL_ALLOCATING_TASK_DEFVALUE, R.string.vm_oom_kill_allocating_task, SysctlEditor.CheckBox, 0, 1, 1, ""},
        {VM_PANIC_ON_OOM, VM_PANIC_ON_OOM_FILE, VM_PANIC_ON_OOM_DEFVALUE, R.string.vm_panic_on_oom, SysctlEditor.CheckBox, 0, 1, 1, ""},
        {VM_DROP_CACHES, VM_DROP_CACHES_FILE, VM_DROP_CACHES_DEFVALUE, R.string.vm_drop_caches, SysctlEditor.SeekBar, 0, 3, 1, ""},
        {VM_MIN_FREE_ORDER_SHIFT, VM_MIN_FREE_ORDER_SHIFT_FILE, VM_MIN_FREE_ORDER_SHIFT_DEFVALUE, R.string.vm_min_free_order_shift, SysctlEditor.SeekBar, 1, 5, 1, ""}
    };

    public static final String KERNEL_PANIC = "kernel.panic";
    public static final String KERNEL_PANIC_FILE = "/proc/sys/kernel/panic";
    /**
     * 10 lies within this row's 0 to 30 range in steps of 1.
     */
    public static final String KERNEL_PANIC_DEFVALUE = "10";

    public static final String KERNEL_PANIC_ON_OOPS = "kernel.panic_on_oops";
    public static final String KERNEL_PANIC_ON_OOPS_FILE = "/proc/sys/kernel/panic_on_oops";
    public static final String KERNEL_PANIC_ON_OOPS_DEFVALUE = "1";

    public static final String KERNEL_SHMMAX = "kernel.shmmax";
    public static final String KERNEL_SHMMAX_FILE = "/proc/sys/kernel/shmmax";
    /**
     * 268435456 is 4 × 67108864. It lies on the row's range of 67108864 to 1073741824 in steps of
     * 67108864, which is (1073741824 − 67108864) / 67108864 = 15 steps.
     */
    public static final String KERNEL_SHMMAX_DEFVALUE = "268435456";

    public static final String KERNEL_SHMALL = "kernel.shmall";
    public static final String KERNEL_SHMALL_FILE = "/proc/sys/kernel/shmall";
    /**
     * 2097152 is also this row's end value, so the default sits at the top of 262144 to 2097152 in
     * steps of 262144. That range has 7 steps, or 8 positions.
     */
    public static final String KERNEL_SHMALL_DEFVALUE = "2097152";

    public static final String KERNEL_THREADS_MAX = "kernel.threads-max";
    public static final String KERNEL_THREADS_MAX_FILE = "/proc/sys/kernel/threads-max";
    /**
     * 524288 is 32 × 16384. The row runs 16384 to 1048576 by 16384, which is (1048576 − 16384) /
     * 16384 = 63 steps, or 64 positions.
     */
    public static final String KERNEL_THREADS_MAX_DEFVALUE = "524288";

    /**
     * A key with a further dot maps to a deeper directory, here /proc/sys/kernel/random.
     */
    public static final String KERNEL_RANDOM_WRITE_WAKEUP_THRESHOLD = "kernel.random.write_wakeup_threshold";
    public static final String KERNEL_RANDOM_WRITE_WAKEUP_THRESHOLD_FILE = "/proc/sys/kernel/random/write_wakeup_threshold";
    public static final String KERNEL_RANDOM_WRITE_WAKEUP_THRESHOLD_DEFVALUE = "256";

    public static final String KERNEL_RANDOM_READ_WAKEUP_THRESHOLD = "kernel.random.read_wakeup_threshold";
    public static final String KERNEL_RANDOM_READ_WAKEUP_THRESHOLD_FILE = "/proc/sys/kernel/random/read_wakeup_threshold";
    public static final String KERNEL_RANDOM_READ_WAKEUP_THRESHOLD_DEFVALUE = "128";

    /**
     * Its row uses a SeekBar over 0 to 1, which gives two positions, whereas the other 0/1
     * settings here use CheckBox.
     */
    public static final String KERNEL_SCHED_COMPAT_YIELD = "kernel.sched_compat_yield";
    public static final String KERNEL_SCHED_COMPAT_YIELD_FILE = "/proc/sys/kernel/sched_compat_yield";
    public static final String KERNEL_SCHED_COMPAT_YIELD_DEFVALUE = "1";

    public static final String KERNEL_MSGMNI = "kernel.msgmni";
    public static final String KERNEL_MSGMNI_FILE = "/proc/sys/kernel/msgmni";
    public static final String KERNEL_MSGMNI_DEFVALUE = "2048";

    public static final String KERNEL_MSGMAX = "kernel.msgmax";
    public static final String KERNEL_MSGMAX_FILE = "/proc/sys/kernel/msgmax";
    /**
     * 65536 is 8 × 8192, on this row's 8192 to 524288 grid of 8192-sized steps.
     */
    public static final String KERNEL_MSGMAX_DEFVALUE = "65536";

    public static final String KERNEL_SHMMNI = "kernel.shmmni";
    public static final String KERNEL_SHMMNI_FILE = "/proc/sys/kernel/shmmni";
    public static final String KERNEL_SHMMNI_DEFVALUE = "4096";

    public static final String KERNEL_HUNG_TASK_TIMEOUT_SECS = "kernel.hung_task_timeout_secs";
    public static final String KERNEL_HUNG_TASK_TIMEOUT_SECS_FILE = "/proc/sys/kernel/hung_task_timeout_secs";
    /**
     * 30 is 6 × 5, inside this row's 0 to 60 range in steps of 5.
     */
    public static final String KERNEL_HUNG_TASK_TIMEOUT_SECS_DEFVALUE = "30";

    public static final String KERNEL_SCHED_LATENCY_NS = "kernel.sched_latency_ns";
    public static final String KERNEL_SCHED_LATENCY_NS_FILE = "/proc/sys/kernel/sched_latency_ns";
    /**
     * 18000000 is 9000000 + 9 × 1000000, nine steps above the start of a 9000000 to 24000000 range
     * that has 15 steps of 1000000.
     */
    public static final String KERNEL_SCHED_LATENCY_NS_DEFVALUE = "18000000";

    public static final String KERNEL_SCHED_MIN_GRANULARITY_NS = "kernel.sched_min_granularity_ns";
    public static final String KERNEL_SCHED_MIN_GRANULARITY_NS_FILE = "/proc/sys/kernel/sched_min_granularity_ns";
    /**
     * 1500000 is the first step above the start in 1000000 to 3000000 by 500000, a range of five
     * positions.
     */
    public static final String KERNEL_SCHED_MIN_GRANULARITY_NS_DEFVALUE = "1500000";

    public static final String KERNEL_SCHED_WAKEUP_GRANULARITY_NS = "kernel.sched_wakeup_granularity_ns";
    public static final String KERNEL_SCHED_WAKEUP_GRANULARITY_NS_FILE = "/proc/sys/kernel/sched_wakeup_granularity_ns";
    /**
     * 3000000 is the third of the six positions from 1000000 to 6000000 in steps of 1000000.
     */
    public static final String KERNEL_SCHED_WAKEUP_GRANULARITY_NS_DEFVALUE = "3000000";

    public static final String KERNEL_SCHED_SCHILD_RUNS_FIRST = "kernel.sched_child_runs_first";
    public static final String KERNEL_SCHED_SCHILD_RUNS_FIRST_FILE = "/proc/sys/kernel/sched_child_runs_first";
    public static final String KERNEL_SCHED_SCHILD_RUNS_FIRST_DEFVALUE = "0";

    /**
     * Kernel group of sixteen rows with the same nine-field layout. The largest number here,
     * 1073741824 (2^30), still fits an int, so every numeric field boxes to Integer. The trailing
     * comma after the last row is allowed by Java array initializers and adds no element.
     */
    public static final Object[][] KERNEL_TWEAKS = new Object[][] {
        {KERNEL_PANIC, KERNEL_PANIC_FILE, KERNEL_PANIC_DEFVALUE, R.string.kernel_panic, SysctlEditor.SeekBar, 0, 30, 1, "S"},
        {KERNEL_PANIC_ON_OOPS, KERNEL_PANIC_ON_OOPS_FILE, KERNEL_PANIC_ON_OOPS_DEFVALUE, R.string.kernel_panic_on_oops, SysctlEditor.CheckBox, 0, 1, 1, ""},
        {KERNEL_SHMMAX, KERNEL_SHMMAX_FILE, KERNEL_SHMMAX_DEFVALUE, R.string.kernel_shmmax, SysctlEditor.SeekBar, 67108864, 1073741824, 67108864, "B"},
        {KERNEL_SHMALL, KERNEL_SHMALL_FILE, KERNEL_SHMALL_DEFVALUE, R.string.kernel_shmall, SysctlEditor.SeekBar, 262144, 2097152, 262144, "P"},
        {KERNEL_THREADS_MAX, KERNEL_THREADS_MAX_FILE, KERNEL_THREADS_MAX_DEFVALUE, R.string.kernel_threads_max, SysctlEditor.SeekBar, 16384, 1048576, 16384, ""},
        {KERNEL_RANDOM_WRITE_WAKEUP_THRESHOLD, KERNEL_RANDOM_WRITE_WAKEUP_THRESHOLD_FILE, KERNEL_RANDOM_WRITE_WAKEUP_THRESHOLD_DEFVALUE, R.string.kernel_random_write_wakeup_threshold, SysctlEditor.SeekBar, 32, 512, 32, ""},
        {KERNEL_RANDOM_READ_WAKEUP_THRESHOLD, KERNEL_RANDOM_READ_WAKEUP_THRESHOLD_FILE, KERNEL_RANDOM_READ_WAKEUP_THRESHOLD_DEFVALUE, R.string.kernel_random_read_wakeup_threshold, SysctlEditor.SeekBar, 32, 512, 32, ""},
        {KERNEL_SCHED_COMPAT_YIELD, KERNEL_SCHED_COMPAT_YIELD_FILE, KERNEL_SCHED_COMPAT_YIELD_DEFVALUE, R.string.kernel_sched_compat_yield, SysctlEditor.SeekBar, 0, 1, 1, ""},
        {KERNEL_MSGMNI, KERNEL_MSGMNI_FILE, KERNEL_MSGMNI_DEFVALUE, R.string.kernel_msgmni, SysctlEditor.SeekBar, 512, 8192, 512, ""},
        {KERNEL_MSGMAX, KERNEL_MSGMAX_FILE, KERNEL_MSGMAX_DEFVALUE, R.string.kernel_msgmax, SysctlEditor.SeekBar, 8192, 524288, 8192, ""},
        {KERNEL_SHMMNI, KERNEL_SHMMNI_FILE, KERNEL_SHMMNI_DEFVALUE, R.string.kernel_shmmni, SysctlEditor.SeekBar, 1024, 16384, 1024, ""},
        {KERNEL_HUNG_TASK_TIMEOUT_SECS, KERNEL_HUNG_TASK_TIMEOUT_SECS_FILE, KERNEL_HUNG_TASK_TIMEOUT_SECS_DEFVALUE, R.string.kernel_hung_task_timeout_secs, SysctlEditor.SeekBar, 0, 60, 5, "S"},
        {KERNEL_SCHED_LATENCY_NS, KERNEL_SCHED_LATENCY_NS_FILE, KERNEL_SCHED_LATENCY_NS_DEFVALUE, R.string.kernel_sched_latency_ns, SysctlEditor.SeekBar, 9000000, 24000000, 1000000, "NS"},
        {KERNEL_SCHED_MIN_GRANULARITY_NS, KERNEL_SCHED_MIN_GRANULARITY_NS_FILE, KERNEL_SCHED_MIN_GRANULARITY_NS_DEFVALUE, R.string.kernel_sched_min_granularity_ns, SysctlEditor.SeekBar, 1000000, 3000000, 500000, "NS"},
        {KERNEL_SCHED_WAKEUP_GRANULARITY_NS, KERNEL_SCHED_WAKEUP_GRANULARITY_NS_FILE, KERNEL_SCHED_WAKEUP_GRANULARITY_NS_DEFVALUE, R.string.kernel_sched_wakeup_granularity_ns, SysctlEditor.SeekBar, 1000000, 6000000, 1000000, "NS"},
        {KERNEL_SCHED_SCHILD_RUNS_FIRST, KERNEL_SCHED_SCHILD_RUNS_FIRST_FILE, KERNEL_SCHED_SCHILD_RUNS_FIRST_DEFVALUE, R.string.kernel_sched_child_runs_first, SysctlEditor.CheckBox, 0, 1, 1, ""},
    };

    public static final String FS_NR_OPEN = "fs.nr_open";
    public static final String FS_NR_OPEN_FILE = "/proc/sys/fs/nr_open";
    /**
     * 1048576 equals this row's end value, the top of 16384 to 1048576 in steps of 16384.
     */
    public static final String FS_NR_OPEN_DEFVALUE = "1048576";

    public static final String FS_INOTIFY_MAX_QUEUED_EVENTS = "fs.inotify.max_queued_events";
    public static final String FS_INOTIFY_MAX_QUEUED_EVENTS_FILE = "/proc/sys/fs/inotify/max_queued_events";
    /**
     * 32000 is 4 × 8000, on this row's 8000 to 64000 grid of eight positions.
     */
    public static final String FS_INOTIFY_MAX_QUEUED_EVENTS_DEFVALUE = "32000";

    public static final String FS_INOTIFY_MAX_USER_INSTANCES = "fs.inotify.max_user_instances";
    public static final String FS_INOTIFY_MAX_USER_INSTANCES_FILE = "/proc/sys/fs/inotify/max_user_instances";
    public static final String FS_INOTIFY_MAX_USER_INSTANCES_DEFVALUE = "256";

    public static final String FS_INOTIFY_MAX_USER_WATCHES = "fs.inotify.max_user_watches";
    public static final String FS_INOTIFY_MAX_USER_WATCHES_FILE = "/proc/sys/fs/inotify/max_user_watches";
    /**
     * 10240 is the end of this row's 640 to 10240 range in steps of 640, which has 15 steps, so
     * the default is the highest position.
     */
    public static final String FS_INOTIFY_MAX_USER_WATCHES_DEFVALUE = "10240";

    public static final String FS_LEASE_BREAK_TIME = "fs.lease-break-time";
    public static final String FS_LEASE_BREAK_TIME_FILE = "/proc/sys/fs/lease-break-time";
    /**
     * 10 is the second position of this row's 5 to 60 range in steps of 5, which has 12 positions.
     */
    public static final String FS_LEASE_BREAK_TIME_DEFVALUE = "10";

    public static final String FS_FILE_MAX = "fs.file-max";
    public static final String FS_FILE_MAX_FILE = "/proc/sys/fs/file-max";
    /**
     * 524288 is 32 × 16384, the same grid point used for kernel.threads-max.
     */
    public static final String FS_FILE_MAX_DEFVALUE = "524288";

    /**
     * File-system group of six rows. Three of them share the 16384 to 1048576 range in steps of
     * 16384.
     */
    public static final Object[][] FS_TWEAKS = new Object[][] {
        {FS_NR_OPEN, FS_NR_OPEN_FILE, FS_NR_OPEN_DEFVALUE, R.string.fs_nr_open, SysctlEditor.SeekBar, 16384, 1048576, 16384, ""},
        {FS_INOTIFY_MAX_QUEUED_EVENTS, FS_INOTIFY_MAX_QUEUED_EVENTS_FILE, FS_INOTIFY_MAX_QUEUED_EVENTS_DEFVALUE, R.string.fs_inotify_max_queued_events, SysctlEditor.SeekBar, 8000, 64000, 8000, ""},
        {FS_INOTIFY_MAX_USER_INSTANCES, FS_INOTIFY_MAX_USER_INSTANCES_FILE, FS_INOTIFY_MAX_USER_INSTANCES_DEFVALUE, R.string.fs_inotify_max_user_instances, SysctlEditor.SeekBar, 64, 1024, 64, ""},
        {FS_INOTIFY_MAX_USER_WATCHES, FS_INOTIFY_MAX_USER_WATCHES_FILE, FS_INOTIFY_MAX_USER_WATCHES_DEFVALUE, R.string.fs_inotify_max_user_watches, SysctlEditor.SeekBar, 640, 10240, 640, ""},
        {FS_LEASE_BREAK_TIME, FS_LEASE_BREAK_TIME_FILE, FS_LEASE_BREAK_TIME_DEFVALUE, R.string.fs_lease_break_time, SysctlEditor.SeekBar, 5, 60, 5, ""},
        {FS_FILE_MAX, FS_FILE_MAX_FILE, FS_FILE_MAX_DEFVALUE, R.string.fs_file_max, SysctlEditor.SeekBar, 16384, 1048576, 16384, ""},
    };

    /**
     * Combined list holding the VM, kernel and file-system rows in that order: 12 + 16 + 6 = 34
     * rows. They are written out again rather than built from the three arrays above, so a change
     * to any row must be made both in its group and here, or the two views disagree. final fixes
     * only the array reference, so a write into any row or element would be seen by every reader
     * of these constants.
     */
    public static final Object[][] SYSCTL_TWEAKS = new Object[][] {
        {VM_MIN_FREE_KBYTES, VM_MIN_FREE_KBYTES_FILE, VM_MIN_FREE_KBYTES_DEFVALUE, R.string.vm_min_free_kbytes, SysctlEditor.SeekBar, 1024, 16384, 1024, "KB"},
        {VM_VFS_CACHE_PRESSURE, VM_VFS_CACHE_PRESSURE_FILE, VM_VFS_CACHE_PRESSURE_DEFVALUE, R.string.vm_vfs_cache_pressure, SysctlEditor.SeekBar, 10, 100, 10, "%"},
        {VM_SWAPPINESS, VM_SWAPPINESS_FILE, VM_SWAPPINESS_DEFVALUE, R.string.vm_swappiness, SysctlEditor.SeekBar, 10, 100, 10, "%"},
        {VM_PAGE_CLUSTER, VM_PAGE_CLUSTER_FILE, VM_PAGE_CLUSTER_DEFVALUE, R.string.vm_page_cluster, SysctlEditor.SeekBar, 0, 8, 1, ""},
        {VM_DIRTY_RATIO, VM_DIRTY_RATIO_FILE, VM_DIRTY_RATIO_DEFVALUE, R.string.vm_dirty_ratio, SysctlEditor.SeekBar, 0, 100, 5, ""},
        {VM_DIRTY_BACKGROUND_RATIO, VM_DIRTY_BACKGROUND_RATIO_FILE, VM_DIRTY_BACKGROUND_RATIO_DEFVALUE, R.string.vm_dirty_background_ratio, SysctlEditor.SeekBar, 0, 100, 5, "%"},
        {VM_DIRTY_EXPIRE_CENTISECS, VM_DIRTY_EXPIRE_CENTISECS_FILE, VM_DIRTY_EXPIRE_CENTISECS_DEFVALUE, R.string.vm_dirty_expire_centisecs, SysctlEditor.SeekBar, 200, 3000, 200, ""},
        {VM_DIRTY_WRITEBACK_CENTISECS, VM_DIRTY_WRITEBACK_CENTISECS_FILE, VM_DIRTY_WRITEBACK_CENTISECS_DEFVALUE, R.string.vm_dirty_writeback_centisecs, SysctlEditor.SeekBar, 200, 3000, 200, ""},
        {VM_OOM_KILL_ALLOCATING_TASK, VM_OOM_KILL_ALLOCATING_TASK_FILE, VM_OOM_KILL_ALLOCATING_TASK_DEFVALUE, R.string.vm_oom_kill_allocating_task, SysctlEditor.CheckBox, 0, 1, 1, ""},
        {VM_PANIC_ON_OOM, VM_PANIC_ON_OOM_FILE, VM_PANIC_ON_OOM_DEFVALUE, R.string.vm_panic_on_oom, SysctlEditor.CheckBox, 0, 1, 1, ""},
        {VM_DROP_CACHES, VM_DROP_CACHES_FILE, VM_DROP_CACHES_DEFVALUE, R.string.vm_drop_caches, SysctlEditor.SeekBar, 0, 3, 1, ""},
        {VM_MIN_FREE_ORDER_SHIFT, VM_MIN_FREE_ORDER_SHIFT_FILE, VM_MIN_FREE_ORDER_SHIFT_DEFVALUE, R.string.vm_min_free_order_shift, SysctlEditor.SeekBar, 1, 5, 1, ""},
        {KERNEL_PANIC, KERNEL_PANIC_FILE, KERNEL_PANIC_DEFVALUE, R.string.kernel_panic, SysctlEditor.SeekBar, 0, 30, 1, "S"},
        {KERNEL_PANIC_ON_OOPS, KERNEL_PANIC_ON_OOPS_FILE, KERNEL_PANIC_ON_OOPS_DEFVALUE, R.string.kernel_panic_on_oops, SysctlEditor.CheckBox, 0, 1, 1, ""},
        {KERNEL_SHMMAX, KERNEL_SHMMAX_FILE, KERNEL_SHMMAX_DEFVALUE, R.string.kernel_shmmax, SysctlEditor.SeekBar, 67108864, 1073741824, 67108864, "B"},
        {KERNEL_SHMALL, KERNEL_SHMALL_FILE, KERNEL_SHMALL_DEFVALUE, R.string.kernel_shmall, SysctlEditor.SeekBar, 262144, 2097152, 262144, "P"},
        {KERNEL_THREADS_MAX, KERNEL_THREADS_MAX_FILE, KERNEL_THREADS_MAX_DEFVALUE, R.string.kernel_threads_max, SysctlEditor.SeekBar, 16384, 1048576, 16384, ""},
        {KERNEL_RANDOM_WRITE_WAKEUP_THRESHOLD, KERNEL_RANDOM_WRITE_WAKEUP_THRESHOLD_FILE, KERNEL_RANDOM_WRITE_WAKEUP_THRESHOLD_DEFVALUE, R.string.kernel_random_write_wakeup_threshold, SysctlEditor.SeekBar, 32, 512, 32, ""},
        {KERNEL_RANDOM_READ_WAKEUP_THRESHOLD, KERNEL_RANDOM_READ_WAKEUP_THRESHOLD_FILE, KERNEL_RANDOM_READ_WAKEUP_THRESHOLD_DEFVALUE, R.string.kernel_random_read_wakeup_threshold, SysctlEditor.SeekBar, 32, 512, 32, ""},
        {KERNEL_SCHED_COMPAT_YIELD, KERNEL_SCHED_COMPAT_YIELD_FILE, KERNEL_SCHED_COMPAT_YIELD_DEFVALUE, R.string.kernel_sched_compat_yield, SysctlEditor.SeekBar, 0, 1, 1, ""},
        {KERNEL_MSGMNI, KERNEL_MSGMNI_FILE, KERNEL_MSGMNI_DEFVALUE, R.string.kernel_msgmni, SysctlEditor.SeekBar, 512, 8192, 512, ""},
        {KERNEL_MSGMAX, KERNEL_MSGMAX_FILE, KERNEL_MSGMAX_DEFVALUE, R.string.kernel_msgmax, SysctlEditor.SeekBar, 8192, 524288, 8192, ""},
        {KERNEL_SHMMNI, KERNEL_SHMMNI_FILE, KERNEL_SHMMNI_DEFVALUE, R.string.kernel_shmmni, SysctlEditor.SeekBar, 1024, 16384, 1024, ""},
        {KERNEL_HUNG_TASK_TIMEOUT_SECS, KERNEL_HUNG_TASK_TIMEOUT_SECS_FILE, KERNEL_HUNG_TASK_TIMEOUT_SECS_DEFVALUE, R.string.kernel_hung_task_timeout_secs, SysctlEditor.SeekBar, 0, 60, 5, "S"},
        {KERNEL_SCHED_LATENCY_NS, KERNEL_SCHED_LATENCY_NS_FILE, KERNEL_SCHED_LATENCY_NS_DEFVALUE, R.string.kernel_sched_latency_ns, SysctlEditor.SeekBar, 9000000, 24000000, 1000000, "NS"},
        {KERNEL_SCHED_MIN_GRANULARITY_NS, KERNEL_SCHED_MIN_GRANULARITY_NS_FILE, KERNEL_SCHED_MIN_GRANULARITY_NS_DEFVALUE, R.string.kernel_sched_min_granularity_ns, SysctlEditor.SeekBar, 1000000, 3000000, 500000, "NS"},
        {KERNEL_SCHED_WAKEUP_GRANULARITY_NS, KERNEL_SCHED_WAKEUP_GRANULARITY_NS_FILE, KERNEL_SCHED_WAKEUP_GRANULARITY_NS_DEFVALUE, R.string.kernel_sched_wakeup_granularity_ns, SysctlEditor.SeekBar, 1000000, 6000000, 1000000, "NS"},
        {KERNEL_SCHED_SCHILD_RUNS_FIRST, KERNEL_SCHED_SCHILD_RUNS_FIRST_FILE, KERNEL_SCHED_SCHILD_RUNS_FIRST_DEFVALUE, R.string.kernel_sched_child_runs_first, SysctlEditor.CheckBox, 0, 1, 1, ""},
        {FS_NR_OPEN, FS_NR_OPEN_FILE, FS_NR_OPEN_DEFVALUE, R.string.fs_nr_open, SysctlEditor.SeekBar, 16384, 1048576, 16384, ""},
        {FS_INOTIFY_MAX_QUEUED_EVENTS, FS_INOTIFY_MAX_QUEUED_EVENTS_FILE, FS_INOTIFY_MAX_QUEUED_EVENTS_DEFVALUE, R.string.fs_inotify_max_queued_events, SysctlEditor.SeekBar, 8000, 64000, 8000, ""},
        {FS_INOTIFY_MAX_USER_INSTANCES, FS_INOTIFY_MAX_USER_INSTANCES_FILE, FS_INOTIFY_MAX_USER_INSTANCES_DEFVALUE, R.string.fs_inotify_max_user_instances, SysctlEditor.SeekBar, 64, 1024, 64, ""},
        {FS_INOTIFY_MAX_USER_WATCHES, FS_INOTIFY_MAX_USER_WATCHES_FILE, FS_INOTIFY_MAX_USER_WATCHES_DEFVALUE, R.string.fs_inotify_max_user_watches, SysctlEditor.SeekBar, 640, 10240, 640, ""},
        {FS_LEASE_BREAK_TIME, FS_LEASE_BREAK_TIME_FILE, FS_LEASE_BREAK_TIME_DEFVALUE, R.string.fs_lease_break_time, SysctlEditor.SeekBar, 5, 60, 5, ""},
        {FS_FILE_MAX, FS_FILE_MAX_FILE, FS_FILE_MAX_DEFVALUE, R.string.fs_file_max, SysctlEditor.SeekBar, 16384, 1048576, 16384, ""}
    };

    // Positions of the fields within each tweak row above
    public static final int INDEX_KEY = 0;
    /**
     * Element 1: the /proc/sys file path string.
     */
    public static final int INDEX_PATH = 1;
    /**
     * Element 2: the default as a String. It must be parsed before it can be compared with the
     * Integer range fields.
     */
    public static final int INDEX_DEFVALUE = 2;
    /**
     * Element 3: an R.string resource id, boxed to Integer in the row.
     */
    public static final int INDEX_STRING_RESID = 3;
    /**
     * Element 4: a SysctlEditor value; every row here uses either SeekBar or CheckBox.
     */
    public static final int INDEX_EDITOR = 4;
    /**
     * Element 5: the lowest editor value; every CheckBox row uses 0.
     */
    public static final int INDEX_STARTVALUE = 5;
    /**
     * Element 6: the highest editor value; every CheckBox row uses 1. In each row the end is the
     * start plus a whole number of increments, for example 0 to 60 by 5 is 12 steps.
     */
    public static final int INDEX_ENDVALUE = 6;
    /**
     * Element 7: the step between editor positions; every value shown is positive.
     */
    public static final int INDEX_INCREMENT = 7;
    /**
     * Element 8: the suffix string, the last of each row's nine elements. It is empty in 23 of the
     * 34 rows.
     */
    public static final int INDEX_EXTRA = 8;

}
