/*
 * Locked doubly linked list with a dummy head. add returns the node so its owner can later unlink
 * itself through released. iterator copies the values into a list under the lock, so iteration
 * does not hold the lock and does not see later changes.
 */
package kd.bos.algo.dataset.store.mm.allocator;

import java.util.ArrayList;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

class CommonLinkedQueue<T> implements Iterable<T> {
    private Node head = new Node();
    private Node last=head;
    private int size=0;
    public synchronized Node add(T t){
        Node node = new Node(t);
        node.pre=last;
        last.next=node;
        last=node;
        size++;
        return node;
    }
    /**
     * Unlinks by pointing the neighbours past the node, and moves last back when the tail is
     * removed.
     */
    public synchronized void remove(Node node){
        if(node.removed) return;
        if(last==node) last=node.pre;
        node.pre.next=node.next;
        if(node.next!=null) node.next.pre=node.pre;
        size--;
    }

    public synchronized int size() {
        return size;
    }

    @NotNull
    @Override
    public synchronized Iterator<T> iterator() {
        ArrayList<T> list = new ArrayList<>();
        for(Node node=head.next;node!=null;node=node.next){
            list.add(node.t);
        }
        return list.iterator();
    }

    class Node{
        boolean removed;
        Node pre,next;
        T t;

        Node(){}
        Node(T t) {
            this.t = t;
        }


        public void released() {
            CommonLinkedQueue.this.remove(this);
        }
    }
}
