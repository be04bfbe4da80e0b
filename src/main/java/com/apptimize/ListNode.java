/*
 * Builds an immutable singly-linked list from a java.util.List: nodeAt recurses from the start
 * index to the end, and each call wraps the list element around the node built for the rest.
 */
package com.apptimize;

import java.util.List;

/// The node in a singly-linked list.
public class ListNode<E> {

    public ListNode(E value, ListNode<E> next) {
        this.value = value;
        this.next = next;
    }

    /**
     * Ends at index == size with null, so an empty list gives null; for [a, b] it returns node(a,
     * node(b, null)), with recursion as deep as the list is long.
     */
    private static <E> ListNode<E> nodeAt(List<E> list, int index) {
        if (index == list.size()) {
            return null;
        } else {
            return new ListNode<>(list.get(index), nodeAt(list, index + 1));
        }
    }

    public static <E> ListNode<E> fromList(List<E> list) {
        return nodeAt(list, 0);
    }

    private final E value;
    private final ListNode<E> next;

    public E getValue() { return value; }
    public ListNode<E> getNext() { return next; }
}
