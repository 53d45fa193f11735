/*
 * Sorts a list of cloud backups in place by label, size or last-modified time, in ascending or
 * descending order. sort picks one of three comparators for the given SortType, builds it with the
 * matching SortDirection, and hands it to Collections.sort.
 */
package com.valdaza.apps.app.manager.cloud;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CloudAppSorter {

	/**
	 * Compares lastModified. For Desc the two operands are swapped rather than the result being
	 * negated, so equal times still give 0. Example: times 100 and 200 give -1 ascending and +1
	 * descending, so 100 comes first or last respectively.
	 */
	public static class CloudAppDateComparator implements Comparator<CloudApp> {

		private SortDirection mSortDirection;

		public CloudAppDateComparator() {
			this(SortDirection.Asc);
		}

		public CloudAppDateComparator(SortDirection direction) {
			mSortDirection = direction;
		}

		@Override
		public int compare(CloudApp object1, CloudApp object2) {
			// The default label shares the Asc block, so any direction other than Desc sorts
			// ascending. The same layout is used in the other two comparators.
			switch (mSortDirection) {
			default:
			case Asc: {
				if (object1.lastModified > object2.lastModified) {
					return +1;
				} else if (object1.lastModified < object2.lastModified) {
					return -1;
				} else {
					return 0;
				}
			}
			case Desc: {
				if (object2.lastModified > object1.lastModified) {
					return +1;
				} else if (object2.lastModified < object1.lastModified) {
					return -1;
				} else {
					return 0;
				}
			}
			}
		}
	}

	public static class CloudAppNameComparator implements Comparator<CloudApp> {

		private SortDirection mSortDirection;

		public CloudAppNameComparator() {
			this(SortDirection.Asc);
		}

		public CloudAppNameComparator(SortDirection direction) {
			mSortDirection = direction;
		}

		@Override
		public int compare(CloudApp object1, CloudApp object2) {
			switch (mSortDirection) {
			default:
			case Asc: {
				// Case is ignored, so Alpha and alpha compare equal. Because Collections.sort is
				// stable, such entries keep their input order.
				return object1.label.compareToIgnoreCase(object2.label);
			}
			case Desc: {
				return object2.label.compareToIgnoreCase(object1.label);
			}
			}
		}
	}

	/**
	 * Follows the same pattern as the date comparator, but compares the size field.
	 */
	public static class CloudAppSizeComparator implements Comparator<CloudApp> {

		private SortDirection mSortDirection;

		public CloudAppSizeComparator() {
			this(SortDirection.Asc);
		}

		public CloudAppSizeComparator(SortDirection direction) {
			mSortDirection = direction;
		}

		@Override
		public int compare(CloudApp object1, CloudApp object2) {
			switch (mSortDirection) {
			default:
			case Asc: {
				if (object1.size > object2.size) {
					return +1;
				} else if (object1.size < object2.size) {
					return -1;
				} else {
					return 0;
				}
			}
			case Desc: {
				if (object2.size > object1.size) {
					return +1;
				} else if (object2.size < object1.size) {
					return -1;
				} else {
					return 0;
				}
			}
			}
		}
	}

	public enum SortDirection {
		Asc, Desc
	}

	public enum SortType {
		Name_Asc, Name_Desc, Size_Asc, Size_Desc, Date_Asc, Date_Desc
	}

	/**
	 * Sorts the given list itself, so that list must be modifiable. A new comparator is created on
	 * each call.
	 */
	public static void sort(SortType type, List<CloudApp> apps) {
		switch (type) {
		case Name_Asc: {
			Collections.sort(apps, new CloudAppNameComparator(SortDirection.Asc));
			break;
		}
		case Name_Desc: {
			Collections.sort(apps, new CloudAppNameComparator(SortDirection.Desc));
			break;
		}
		case Size_Asc: {
			Collections.sort(apps, new CloudAppSizeComparator(SortDirection.Asc));
			break;
		}
		case Size_Desc: {
			Collections.sort(apps, new CloudAppSizeComparator(SortDirection.Desc));
			break;
		}
		case Date_Asc: {
			Collections.sort(apps, new CloudAppDateComparator(SortDirection.Asc));
			break;
		}
		case Date_Desc: {
			Collections.sort(apps, new CloudAppDateComparator(SortDirection.Desc));
			break;
		}
		}
	}
}
