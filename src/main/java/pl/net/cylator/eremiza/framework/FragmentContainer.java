/*
 * Keeps an ordered list of navigation entries, each with a fragment class, a name, a
 * drawer-visibility flag and at most one instance. Positions are list indexes, so the order of
 * registration decides both the getFragment positions and the drawer name order. getFragment
 * creates an instance lazily by reflection. addFragment(T) instead attaches an already created
 * instance to the entry with the same class.
 */
package pl.net.cylator.eremiza.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * Rejestr fragmentów nawigacji: klasa fragmentu, nazwa, widoczność w szufladzie i utworzona instancja
 */
public class FragmentContainer<T> {
    protected List<FragmentEncapsulator> fragmentList = new ArrayList<>();

    public void addFragment(Class<? extends T> prototype, String name) {
        addFragment(prototype, name, true);
    }

    public void addFragment(Class<? extends T> prototype, String name, boolean showInDrawer) {
        FragmentEncapsulator encapsulator = new FragmentEncapsulator(prototype, null, name);
        encapsulator.showInDrawer = showInDrawer;
        fragmentList.add(encapsulator);
    }

    /**
     * Zapamiętuje gotową instancję we wpisie o tej samej klasie
     */
    public void addFragment(T fragment) {
        // Matching uses the exact runtime class, so an instance of a subclass or of an
        // unregistered class is ignored without error. Only the first matching entry is updated.
        for (FragmentEncapsulator encapsulator : fragmentList)
            if (encapsulator.getPrototype().equals(fragment.getClass())) {
                encapsulator.setFragment(fragment);
                return;
            }
    }

    /**
     * @return Pozycja fragmentu o podanej nazwie lub getFragmentCount(), gdy go nie ma
     */
    public int getFragmentPosition(String fragmentName) {
        // Linear search by name. With entries "A" and "B", searching for "B" gives 1, and
        // searching for "C" gives 2, which equals getFragmentCount(); callers must check for that
        // value before calling getFragment.
        int index = 0;
        while (index < fragmentList.size() && !fragmentList.get(index).getName().equals(fragmentName))
            index++;
        return index;
    }

    /**
     * Hidden entries are skipped, so an index into this array equals a fragment position only
     * while every hidden entry comes after all visible ones.
     */
    public String[] getDrawerNameArray() {
        List<String> names = new ArrayList<>();
        for (FragmentEncapsulator encapsulator : fragmentList)
            if (encapsulator.showInDrawer)
                names.add(encapsulator.getName());
        return names.toArray(new String[0]);
    }

    public int getFragmentCount() {
        return fragmentList.size();
    }

    /**
     * @return Instancja fragmentu na podanej pozycji, tworzona przy pierwszym użyciu
     */
    @SuppressWarnings("unchecked")
    public T getFragment(int position) {
        // A position outside the list, such as the not-found value from getFragmentPosition, makes
        // ArrayList.get throw IndexOutOfBoundsException.
        FragmentEncapsulator encapsulator = fragmentList.get(position);
        if (!encapsulator.isInstantiated()) {
            try {
                // newInstance needs an accessible no-argument constructor, and any reflective
                // failure is rethrown unchecked. The unchecked cast holds because registration
                // only accepts subclasses of T.
                encapsulator.setFragment((T) encapsulator.getPrototype().newInstance());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return encapsulator.getFragment();
    }

    public String getFragmentName(int position) {
        return fragmentList.get(position).getName();
    }

    /**
     * One registry entry. Entries created through addFragment get a null parent, so isParent
     * returns false for any class on them.
     */
    public class FragmentEncapsulator {
        private final Class<?> prototype;
        private final Class<?> parent;
        private final String name;
        /**
         * The outer class sets this flag directly after construction; it controls only
         * getDrawerNameArray, not access by position.
         */
        private boolean showInDrawer;
        private T fragment;

        public FragmentEncapsulator(Class<?> prototype, Class<?> parent, String name) {
            this.prototype = prototype;
            this.parent = parent;
            this.name = name;
        }

        public boolean isInstantiated() {
            return fragment != null;
        }

        public Class<?> getPrototype() {
            return prototype;
        }

        public T getFragment() {
            return fragment;
        }

        public void setFragment(T fragment) {
            this.fragment = fragment;
        }

        public String getName() {
            return name;
        }

        public boolean isParent(Class<?> cls) {
            return cls.equals(parent);
        }
    }
}
