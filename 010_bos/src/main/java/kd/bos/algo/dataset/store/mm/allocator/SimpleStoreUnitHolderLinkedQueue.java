/*
 * Per-thread queue of holders with a quota limit. currentQuote is the counter that quote listeners
 * raise and lower, and quoteAvailable compares it with maxQuote. Nodes listen on their holders and
 * unlink when a memory unit is released. popAddFinished hands out the oldest finished holder for
 * spilling.
 */
package kd.bos.algo.dataset.store.mm.allocator;

import kd.bos.algo.dataset.store.mm.StoreUnitHolder;

class SimpleStoreUnitHolderLinkedQueue implements StoreUnitHolderLinkedQueue {
    private final int maxQuote;
    private final AtomicQuoteValue currentQuote;
    private Node head = new Node();
    private Node last=head;
    private int size;

    SimpleStoreUnitHolderLinkedQueue(int maxQuote){
        currentQuote =new AtomicQuoteValue();
        this.maxQuote = maxQuote;
    }

    //剩余可用的配额
    int quoteAvailable(){
        // Can be negative when listeners have raised the counter past maxQuote; for example, max
        // 10 with 12 used gives -2.
        return maxQuote-currentQuote.getValue();
    }

    public AtomicQuoteValue getCurrentQuote() {
        return currentQuote;
    }

    @Override
    public synchronized void add(StoreUnitHolder holder){
        Node node = new Node(holder);
        node.pre=last;
        last.next=node;
        last=node;
        size++;
    }

    public int size(){
        return size;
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
     * Closes each linked holder, then clears the list so later walks find nothing.
     */
    public synchronized void release(){
        for(Node node = head.next; node!=null;node=node.next){
            node.holder.close();
        }
        head.next=null;
    }

    class Node  implements StoreUnitHolder.Listener {
        public boolean detached;
        Node pre,next;
        StoreUnitHolder holder;
        private boolean removed;

        Node(){}
        Node(StoreUnitHolder holder){
            this.holder=holder;
            holder.addListener(this);
        }

        @Override
        public void released() {
            SimpleStoreUnitHolderLinkedQueue.this.remove(this);
        }
    }
}
