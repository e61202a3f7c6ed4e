/*
 * Queue of store holders in insertion order, shared by the allocator across threads to pick
 * holders to spill. Each node registers as a listener on its holder, so releasing a memory unit
 * unlinks the node. popAddFinished unlinks the oldest finished holder. The detached flag makes
 * unlinking happen once, whichever path comes first, which keeps size correct.
 */
package kd.bos.algo.dataset.store.mm.allocator;

import java.util.ArrayList;
import java.util.function.Supplier;

import kd.bos.algo.dataset.store.mm.StoreUnitHolder;

class SharedStoreUnitHolderLinkedQueue implements StoreUnitHolderLinkedQueue {
    private ArrayList<Supplier<AtomicQuoteValue>> additionalQuoteHolderSuppliers=new ArrayList<>(1);
    private Node head = new Node();
    private Node last=head;
    private int size;

    SharedStoreUnitHolderLinkedQueue(AtomicQuoteValue...quoteHolders){
    }

    public void addAdditionalQuoteHolder(Supplier<AtomicQuoteValue> sup) {
        additionalQuoteHolderSuppliers.add(sup);
    }

    public synchronized int size(){
        return size;
    }

    @Override
    public synchronized void add(StoreUnitHolder holder){
        Node node = new Node(holder);
        node.pre=last;
        last.next=node;
        last=node;
        size++;
    }

    //移除第一个能spill的holder
    public synchronized StoreUnitHolder popAddFinished(){
        Node ret = head.next;
        //跳过写未完成的
        while(ret!=null && !ret.holder.isAddFinished()) ret=ret.next;
        if(ret==null) return null;
        detachNode(ret);
        return ret.holder;
    }

    /**
     * The caller must hold the queue lock; thanks to the dummy head, node.pre is never null.
     */
    private void detachNode(Node node) {
        if(node.detached) return;
        if(last==node) last=node.pre;
        node.pre.next=node.next;
        if(node.next!=null) node.next.pre=node.pre;
        node.detached=true;
        size--;
    }

    private synchronized void remove(Node node) {
        if(node.removed) return;
        detachNode(node);
        node.removed=true;
    }

    /**
     * Closes each linked holder. Closing a memory unit calls back into remove on the same thread,
     * re-entering the lock. The loop still advances because unlinking leaves the node's own next
     * pointer intact.
     */
    public synchronized void release(){
        for(Node node = head.next; node!=null;node=node.next){
            node.holder.close();
        }
    }

    class Node  implements StoreUnitHolder.Listener {
        public boolean detached;
        Node pre,next;
        StoreUnitHolder holder;
        boolean removed;

        Node(){}
        Node(StoreUnitHolder holder){
            this.holder=holder;
            holder.addListener(this);
        }

        @Override
        public void released() {
            SharedStoreUnitHolderLinkedQueue.this.remove(this);
        }
    }
}
