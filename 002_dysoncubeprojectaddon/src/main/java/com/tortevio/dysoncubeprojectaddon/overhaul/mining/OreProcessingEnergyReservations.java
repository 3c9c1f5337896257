/*
 * Splits an energy request over up to eight sources and drives it through a state machine. prepare
 * plans a greedy per-account split without touching any source. apply then debits, refunds or
 * completes each allocation on the Account a Resolver returns, reading that ledger's receipts so a
 * repeated or interrupted call can resume. Each phase or step change is stored in the map and
 * followed by the changed callback. Accounts touched by refund or complete stay queued until
 * Account.release succeeds, and they and pinned ids shield finished reservations from oldest-first
 * trimming; invalid saved NBT is kept verbatim and makes other calls refuse.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.mining;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.CraftingQuantity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

/**
 * Transaction-scoped energy reservations spread over several sources.
 *
 * A reservation is atomic for the aggregate request: if a source cannot be debited,
 * every previously debited source is refunded.
 */
public final class OreProcessingEnergyReservations {
    public static final String NBT_KEY = "processingEnergyReservations";
    /**
     * MAX_PENDING limits unfinished reservations accepted by prepare. MAX_FINISHED bounds both the
     * unpinned finished reservations trimFinished keeps and the ids counted by
     * retainedRequestCount. MAX_SOURCES bounds snapshots and allocations per reservation.
     */
    public static final int MAX_PENDING = 1024, MAX_FINISHED = 1024, MAX_SOURCES = 8;

    public enum Kind { SPHERE, HUB, PORT }
    /**
     * Only REFUNDED and COMPLETED are terminal. Terminal reservations stop counting as pending,
     * become trimmable, and apply accepts on them only a repeat of the action that reached them.
     */
    public enum Phase { PREPARED, RESERVING, RESERVED, REFUNDING, REFUNDED, COMPLETING, COMPLETED; public boolean finished(){ return this==REFUNDED || this==COMPLETED; } }
    /**
     * DEBITING is stored before the ledger debit, so refund treats a DEBITING allocation with no
     * receipt and no queued release as never debited and marks it SKIPPED.
     */
    public enum Step { PLANNED, DEBITING, DEBITED, REFUNDED, SKIPPED, COMPLETED }
    public enum Blocked { NONE, UNKNOWN_REQUEST, INVALID_REQUEST, INVALID_TRANSITION, UNREADABLE, SOURCE_UNAVAILABLE, RECEIPT_CONFLICT }

    /** Durable source identity. */
    public record Source(Kind kind, ResourceLocation dimension, long position, String sphere, UUID account) {
        public Source {
            Objects.requireNonNull(kind,"kind"); Objects.requireNonNull(dimension,"dimension"); Objects.requireNonNull(account,"account");
            // The account must be a non-nil UUID and the sphere at most 256 chars. A SPHERE source
            // needs a non-blank sphere, position 0 and the minecraft:overworld dimension, while
            // HUB and PORT sources must have an empty sphere string.
            if (!validId(account) || dimension.getPath().isEmpty() || sphere == null || sphere.length()>256 ||
                    (kind==Kind.SPHERE ? sphere.isBlank() || position!=0 || !dimension.equals(ResourceLocation.withDefaultNamespace("overworld")) : !sphere.isEmpty()))
                throw invalid();
        }
    }
    /** One observed availability view of a source. */
    public record Snapshot(Source source, CraftingQuantity available) {
        public Snapshot { Objects.requireNonNull(source,"source"); Objects.requireNonNull(available,"available"); }
    }
    /** One ordered allocation within the aggregate reservation. */
    public record Allocation(Source source, CraftingQuantity amount, Step step) {
        public Allocation { Objects.requireNonNull(source,"source"); Objects.requireNonNull(amount,"amount"); Objects.requireNonNull(step,"step"); }
    }
    /** Immutable aggregate state retained until a bounded terminal transaction is evicted. */
    public record Reservation(UUID id, CraftingQuantity amount, Phase phase, List<Allocation> allocations) {
        /**
         * Only nulls and the id are checked here; the step-per-phase rules and the amount sum live
         * in valid, which prepare and read call but update does not.
         */
        public Reservation {
            Objects.requireNonNull(id,"id");
            if (!validId(id)) throw invalid();
            Objects.requireNonNull(amount,"amount"); Objects.requireNonNull(phase,"phase");
            allocations = List.copyOf(allocations);
        }
        private Reservation withPhase(Phase next){ return new Reservation(id,amount,next,allocations); }
        /**
         * Builds a copy with one allocation's step replaced; it is not stored until the caller
         * passes it to update.
         */
        private Reservation withStep(int index, Step next){ var copy=new ArrayList<>(allocations); var old=copy.get(index); copy.set(index,new Allocation(old.source(),old.amount(),next)); return new Reservation(id,amount,phase,copy); }
    }
    /**
     * reserve returns phase RESERVED with no block only after every allocation is debited or
     * confirmed by a DEBITED receipt.
     */
    public record Result(Phase phase, Blocked blocked){ public boolean reserved(){return phase==Phase.RESERVED && blocked==Blocked.NONE;} }

    /** Account-specific idempotency ledger. */
    public interface Account{
        /**
         * May return null when the ledger has no record for the id; matches checks id, amount and
         * input before the state is acted on.
         */
        OreProcessingInputTransactions.Receipt receipt(UUID id);
        /**
         * A false return makes reserve roll everything back, and makes refund or complete stop
         * with RECEIPT_CONFLICT.
         */
        boolean apply(UUID id, BigNumber amount, OreProcessingInputTransactions.Action action);
        /** Hold the source for this transaction until its release is confirmed. */
        default boolean protect(UUID id){ return true; }
        /** Release the protection taken by protect(id). */
        default boolean release(UUID id){ return true; }
    }
    /**
     * A null answer is reported as SOURCE_UNAVAILABLE, except that reserve rolls back when the
     * allocation is still PLANNED.
     */
    @FunctionalInterface public interface Resolver{ Account resolve(Source source); }

    /**
     * Insertion order doubles as eviction order: update re-inserts a reservation when it turns
     * terminal, so trimFinished drops the earliest finished ones first.
     */
    private final Map<UUID,Reservation> reservations=new LinkedHashMap<>();
    /**
     * Pinned ids are exempt from trimming and count against MAX_FINISHED together with
     * pendingReleases keys; protect does not require a stored reservation for the id.
     */
    private final Set<UUID> protectedIds=new LinkedHashSet<>();
    /** Per reservation, the source accounts whose protection still has to be released. */
    private final Map<UUID,Set<UUID>> pendingReleases=new LinkedHashMap<>();
    /**
     * Non-null only after read met invalid data; it holds a copy of the raw tag that write puts
     * back unchanged.
     */
    private Tag unreadable;

    /** Choose an exact per-account plan under a fresh id before any source is mutated. */
    public UUID prepare(BigNumber requested, List<Snapshot> snapshots, Runnable changed){
        // Draws random ids until one is neither stored nor pinned; null is returned when the plan
        // cannot be made.
        UUID id; do{ id=UUID.randomUUID(); } while(reservations.containsKey(id) || protectedIds.contains(id));
        return prepare(id,requested,snapshots,changed)?id:null;
    }

    /** Choose an exact per-account plan before any source is mutated; repeating an identical request is accepted. */
    public boolean prepare(UUID id, BigNumber requested, List<Snapshot> snapshots, Runnable changed){
        if(unreadable!=null || !validId(id) || changed==null || requested==null || requested.signum()<0 || snapshots==null)return false;
        // Fractional requests are refused because valid requires a whole total.
        var target=CraftingQuantity.from(requested); if(!target.isWholeNumber())return false;
        // Same id and amount while PREPARED, RESERVING or RESERVED succeeds without replanning,
        // even if the snapshots differ. Any other reuse of the id, including a finished one,
        // fails.
        var old=reservations.get(id); if(old!=null){ if(old.amount().equals(target) && (old.phase()==Phase.PREPARED || old.phase()==Phase.RESERVING || old.phase()==Phase.RESERVED)){ changed.run(); return true; } return false; }
        // Capacity checks come after the retry case, so a known request can still be confirmed at
        // the limit.
        if(snapshots.size()>MAX_SOURCES || pendingCount()>=MAX_PENDING)return false;
        var remaining=target; var allocations=new ArrayList<Allocation>(); var seen=new HashSet<UUID>();
        // Greedy fill in snapshot order, each source taking min(remaining, available). For 100
        // over A=60, B=70, C=10 the plan is A 60, B 40 and nothing for C. Null snapshots and
        // repeated accounts are rejected even after the total is covered.
        for(var s:snapshots){ if(s==null || !seen.add(s.source().account()))return false; if(remaining.isZero())continue; var part=remaining.min(s.available()); if(!part.isZero()){allocations.add(new Allocation(s.source(),part,Step.PLANNED)); remaining=remaining.subtract(part);} }
        // Insufficient combined availability fails with nothing stored; a zero request yields an
        // empty plan.
        if(!remaining.isZero())return false;
        var created=new Reservation(id,target,Phase.PREPARED,allocations);
        if(!valid(created))return false; reservations.put(id,created); changed.run(); return true;
    }

    public Reservation get(UUID id){ return unreadable==null?reservations.get(id):null; }

    /** Keep a reservation from being trimmed once it is finished. Duplicate calls are safe. */
    public boolean protect(UUID id){
        if(unreadable!=null || !validId(id))return false;
        if(protectedIds.contains(id))return true;
        // A new pin needs room under MAX_FINISHED unless the id already has a pending release,
        // since retainedRequestCount counts each id once.
        if(!pendingReleases.containsKey(id) && retainedRequestCount()>=MAX_FINISHED)return false;
        return protectedIds.add(id);
    }
    /**
     * Succeeds for any valid id, pinned or not, and trims at once, so a finished reservation with
     * no pending release may be evicted here.
     */
    public boolean release(UUID id){ if(unreadable!=null || !validId(id))return false; protectedIds.remove(id); trimFinished(); return true; }
    public List<Reservation> pending(){ return unreadable==null?reservations.values().stream().filter(r->!r.phase().finished()).toList():List.of(); }
    /** Reservations whose source protection has not been released yet. */
    public List<Reservation> pendingReleases(){ return unreadable==null?pendingReleases.keySet().stream().map(reservations::get).toList():List.of(); }
    /** Retry releasing source protection of completed or refunded allocations; true once nothing is left pending. */
    public boolean retryReleases(Resolver resolver, Runnable changed){
        // changed runs once even when nothing is queued; releases whose source cannot be resolved
        // or whose Account.release fails stay queued.
        if(unreadable!=null || resolver==null || changed==null)return false; changed.run();
        // Iterates a copy because releaseSource removes keys from pendingReleases.
        for(var id:List.copyOf(pendingReleases.keySet())) releaseConfirmed(reservations.get(id),resolver,changed);
        return pendingReleases.isEmpty();
    }

    public Result apply(UUID id, OreProcessingInputTransactions.Action action, Resolver resolver, Runnable changed){
        // Unreadable state and unknown ids yield a null phase; missing arguments leave the stored
        // phase untouched.
        if(unreadable!=null)return new Result(null,Blocked.UNREADABLE); var current=reservations.get(id); if(current==null)return new Result(null,Blocked.UNKNOWN_REQUEST); if(action==null || resolver==null || changed==null)return new Result(current.phase(),Blocked.INVALID_REQUEST);
        if(current.phase().finished()){
            var desired=action==OreProcessingInputTransactions.Action.REFUND?Phase.REFUNDED:action==OreProcessingInputTransactions.Action.COMPLETE?Phase.COMPLETED:null;
            // REFUND on REFUNDED or COMPLETE on COMPLETED returns NONE and retries leftover
            // releases; DEBIT or the opposite action gives INVALID_TRANSITION.
            boolean ok=current.phase()==desired; if(ok){ changed.run(); releaseConfirmed(current,resolver,changed); } return new Result(current.phase(),ok?Blocked.NONE:Blocked.INVALID_TRANSITION);
        }
        return switch(action){ case DEBIT->reserve(current,resolver,changed); case REFUND->refund(current,resolver,changed); case COMPLETE->complete(current,resolver,changed); };
    }

    private Result reserve(Reservation current, Resolver resolver, Runnable changed){
        // Debit may be repeated from RESERVED; every step is then rechecked against receipts and
        // the phase returns to RESERVED.
        if(current.phase()!=Phase.PREPARED && current.phase()!=Phase.RESERVING && current.phase()!=Phase.RESERVED)return new Result(current.phase(),Blocked.INVALID_TRANSITION);
        current=update(current.withPhase(Phase.RESERVING),changed);
        // The loop's update marks an allocation DEBITED after each body that does not return,
        // including the continue taken for a DEBITED receipt.
        for(int i=0;i<current.allocations().size();current=update(current.withStep(i,Step.DEBITED),changed),i++){
            // With no ledger, a PLANNED allocation rolls the whole reservation back; once a debit
            // may have started, the state is left for a retry.
            var plan=current.allocations().get(i); var account=resolver.resolve(plan.source()); if(account==null)return plan.step()==Step.PLANNED?refund(current,resolver,changed):new Result(current.phase(),Blocked.SOURCE_UNAVAILABLE);
            var receipt=account.receipt(current.id()); if(receipt!=null && !matches(receipt,current.id(),plan))return new Result(current.phase(),Blocked.RECEIPT_CONFLICT);
            // A REFUNDED receipt triggers a full refund, a DEBITED one confirms the allocation,
            // and any other state is a conflict.
            if(receipt!=null){ if(receipt.state()==OreProcessingInputTransactions.State.REFUNDED)return refund(current,resolver,changed); if(receipt.state()!=OreProcessingInputTransactions.State.DEBITED)return new Result(current.phase(),Blocked.RECEIPT_CONFLICT); continue; }
            // A stored DEBITED step whose ledger has no receipt is not debited again.
            if(plan.step()==Step.DEBITED)return new Result(current.phase(),Blocked.RECEIPT_CONFLICT);
            current=update(current.withStep(i,Step.DEBITING),changed);
            // A refused debit rolls back every allocation, keeping the aggregate all-or-nothing.
            if(!account.apply(current.id(),plan.amount().toFluxValue(),OreProcessingInputTransactions.Action.DEBIT))return refund(current,resolver,changed);
        }
        current=update(current.withPhase(Phase.RESERVED),changed); return new Result(current.phase(),Blocked.NONE);
    }

    private Result refund(Reservation current, Resolver resolver, Runnable changed){
        // Refund may start from any unfinished phase except COMPLETING, including a partly debited
        // RESERVING.
        if(current.phase()==Phase.COMPLETING)return new Result(current.phase(),Blocked.INVALID_TRANSITION);
        // Retries releases left by allocations already REFUNDED in an interrupted earlier refund.
        current=update(current.withPhase(Phase.REFUNDING),changed); releaseConfirmed(current,resolver,changed);
        // Walks in reverse so the latest debit is undone first.
        for(int i=current.allocations().size()-1;i>=0;i--){
            var plan=current.allocations().get(i); if(plan.step()==Step.REFUNDED || plan.step()==Step.SKIPPED)continue;
            if(plan.step()==Step.PLANNED){ current=update(current.withStep(i,Step.SKIPPED),changed); continue; }
            var account=resolver.resolve(plan.source()); if(account==null)return new Result(current.phase(),Blocked.SOURCE_UNAVAILABLE);
            var receipt=account.receipt(current.id());
            // A missing receipt is skipped only for a DEBITING allocation whose account has no
            // queued release; a DEBITED one, or one this refund already protected, is a conflict.
            if(receipt==null){ if(plan.step()!=Step.DEBITING || pendingReleases.getOrDefault(current.id(),Set.of()).contains(plan.source().account()))return new Result(current.phase(),Blocked.RECEIPT_CONFLICT); current=update(current.withStep(i,Step.SKIPPED),changed); continue; }
            if(!matches(receipt,current.id(),plan) || receipt.state()==OreProcessingInputTransactions.State.COMPLETED)return new Result(current.phase(),Blocked.RECEIPT_CONFLICT);
            // The release is queued and changed runs before Account.protect, so a failure or stop
            // after protecting still leaves a release to retry.
            if(!retainRelease(current,plan,changed) || !account.protect(current.id()) || !account.apply(current.id(),plan.amount().toFluxValue(),OreProcessingInputTransactions.Action.REFUND))return new Result(current.phase(),Blocked.RECEIPT_CONFLICT);
            // Protection is released only after the REFUNDED step is stored.
            current=update(current.withStep(i,Step.REFUNDED),changed); releaseSource(current,plan,account,changed);
        }
        current=update(current.withPhase(Phase.REFUNDED),changed); return new Result(current.phase(),Blocked.NONE);
    }

    private Result complete(Reservation current, Resolver resolver, Runnable changed){
        // Completion starts from a full reservation or resumes one already COMPLETING.
        if(current.phase()!=Phase.RESERVED && current.phase()!=Phase.COMPLETING)return new Result(current.phase(),Blocked.INVALID_TRANSITION);
        current=update(current.withPhase(Phase.COMPLETING),changed); releaseConfirmed(current,resolver,changed);
        for(int i=0;i<current.allocations().size();i++){
            var plan=current.allocations().get(i); if(plan.step()==Step.COMPLETED)continue;
            var account=resolver.resolve(plan.source()); if(account==null)return new Result(current.phase(),Blocked.SOURCE_UNAVAILABLE);
            // Every allocation needs a matching receipt that the ledger has not refunded.
            var receipt=account.receipt(current.id()); if(receipt==null || !matches(receipt,current.id(),plan) || receipt.state()==OreProcessingInputTransactions.State.REFUNDED)return new Result(current.phase(),Blocked.RECEIPT_CONFLICT);
            // Same order as refund: queue the release, protect, then complete; any false return
            // leaves the phase COMPLETING for a retry.
            if(!retainRelease(current,plan,changed) || !account.protect(current.id()) || !account.apply(current.id(),plan.amount().toFluxValue(),OreProcessingInputTransactions.Action.COMPLETE))return new Result(current.phase(),Blocked.RECEIPT_CONFLICT);
            current=update(current.withStep(i,Step.COMPLETED),changed); releaseSource(current,plan,account,changed);
        }
        current=update(current.withPhase(Phase.COMPLETED),changed); return new Result(current.phase(),Blocked.NONE);
    }

    private boolean retainRelease(Reservation reservation,Allocation plan,Runnable changed){
        var accounts=pendingReleases.get(reservation.id());
        if(accounts==null){
            // A new entry needs room under MAX_FINISHED unless the id is pinned and so already
            // counted; an existing entry just gains the account.
            if(!protectedIds.contains(reservation.id()) && retainedRequestCount()>=MAX_FINISHED)return false;
            accounts=new LinkedHashSet<>(); pendingReleases.put(reservation.id(),accounts);
        }
        accounts.add(plan.source().account()); changed.run(); return true;
    }
    private void releaseConfirmed(Reservation reservation,Resolver resolver,Runnable changed){
        var retained=pendingReleases.get(reservation.id()); if(retained==null)return;
        for(var plan:reservation.allocations()){
            // Only allocations whose ledger action is done (COMPLETED or REFUNDED) and still
            // queued are retried; unresolvable sources stay queued.
            if((plan.step()!=Step.COMPLETED && plan.step()!=Step.REFUNDED) || !retained.contains(plan.source().account()))continue;
            var account=resolver.resolve(plan.source()); if(account!=null) releaseSource(reservation,plan,account,changed);
        }
    }
    private void releaseSource(Reservation reservation,Allocation plan,Account account,Runnable changed){
        var retained=pendingReleases.get(reservation.id());
        // When the account is not queued or Account.release fails, nothing changes and the release
        // stays queued.
        if(retained==null || !retained.contains(plan.source().account()) || !account.release(reservation.id()))return;
        retained.remove(plan.source().account());
        // Dropping the last account can make a finished reservation trimmable, so trimming follows
        // at once.
        if(retained.isEmpty())pendingReleases.remove(reservation.id()); trimFinished(); changed.run();
    }

    private int retainedRequestCount(){
        // Counts each id once: 3 pinned ids plus 2 pending-release ids, one of them pinned, gives
        // 3+1=4.
        return protectedIds.size()+(int)pendingReleases.keySet().stream().filter(id->!protectedIds.contains(id)).count();
    }
    /**
     * A terminal state is removed and re-added to move it to the end of the order; changed runs
     * even when nothing changed.
     */
    private Reservation update(Reservation updated,Runnable changed){ var old=reservations.get(updated.id()); if(!updated.equals(old)){ if(updated.phase().finished())reservations.remove(updated.id()); reservations.put(updated.id(),updated); trimFinished(); } changed.run(); return updated; }
    private int pendingCount(){ return (int)reservations.values().stream().filter(r->!r.phase().finished()).count(); }
    /**
     * Drops the oldest unpinned finished reservations without pending releases until at most
     * MAX_FINISHED remain; with 1026 such entries, the first two in map order go.
     */
    private void trimFinished(){ int finished=unprotectedFinishedCount(); for(Iterator<Reservation> it=reservations.values().iterator();finished>MAX_FINISHED && it.hasNext();){ var r=it.next(); if(r.phase().finished() && !protectedIds.contains(r.id()) && !pendingReleases.containsKey(r.id())){it.remove();finished--;} } }
    private int unprotectedFinishedCount(){ return (int)reservations.values().stream().filter(r->r.phase().finished() && !protectedIds.contains(r.id()) && !pendingReleases.containsKey(r.id())).count(); }
    /**
     * The input must equal the fixed processing_energy_fe location.
     */
    private static boolean matches(OreProcessingInputTransactions.Receipt r,UUID id,Allocation plan){ return r.id().equals(id) && r.amount().equals(plan.amount()) && r.input().equals(new ResourceLocation("dysoncubeproject_addon","processing_energy_fe")); }
    private static boolean validId(UUID id){ return id!=null && (id.getMostSignificantBits()!=0 || id.getLeastSignificantBits()!=0); }
    private void readProtected(Tag raw){
        // An empty list may report type TAG_END.
        if(!(raw instanceof ListTag l) || l.size()>MAX_FINISHED || (l.getElementType()!=Tag.TAG_COMPOUND && !(l.isEmpty() && l.getElementType()==Tag.TAG_END)))throw invalid();
        // Each entry must be a compound holding only a valid UUID under id; a repeated id makes
        // the whole data unreadable.
        for(int i=0;i<l.size();i++){ var tag=l.getCompound(i); if(tag.getAllKeys().size()!=1 || !tag.hasUUID("id") || !validId(tag.getUUID("id")) || !protectedIds.add(tag.getUUID("id")))throw invalid(); }
    }
    private static IllegalArgumentException invalid(){return new IllegalArgumentException("Invalid processing energy reservation data");}

    public void write(CompoundTag tag){
        // Unreadable data is written back untouched so saving does not lose it.
        if(unreadable!=null){tag.put(NBT_KEY,unreadable.copy());return;}
        var data=new CompoundTag(); data.putInt("version",1); var list=new ListTag(); reservations.values().forEach(r->{ var row=new CompoundTag(); row.putUUID("id",r.id()); row.put("amount",r.amount().toTag()); row.putString("phase",r.phase().name()); var allocations=new ListTag(); r.allocations().forEach(a->{ var af=new CompoundTag(); var s=a.source(); af.putString("kind",s.kind().name()); af.putString("dimension",s.dimension().toString()); af.putLong("position",s.position()); af.putString("sphere",s.sphere()); af.putUUID("account",s.account()); af.put("amount",a.amount().toTag()); af.putString("step",a.step().name()); allocations.add(af); }); row.put("allocations",allocations); list.add(row); }); data.put("reservations",list);
        // Optional lists are written only when non-empty, matching the top-level key count read
        // expects.
        if(!protectedIds.isEmpty()){ var p=new ListTag(); for(var id:protectedIds){ var t=new CompoundTag(); t.putUUID("id",id); p.add(t);} data.put("protected",p); }
        if(!pendingReleases.isEmpty()){ var releases=new ListTag(); pendingReleases.forEach((id,accounts)->{ var row=new CompoundTag(); row.putUUID("id",id); var saved=new ListTag(); for(var account:accounts){ var a=new CompoundTag(); a.putUUID("id",account); saved.add(a); } row.put("accounts",saved); releases.add(row); }); data.put("pendingReleases",releases); }
        tag.put(NBT_KEY,data);
    }
    /** Malformed data is kept verbatim and written back unchanged, leaving the instance unusable. */
    public static OreProcessingEnergyReservations read(CompoundTag root){
        // Missing data gives an empty, usable instance.
        var parsed=new OreProcessingEnergyReservations(); if(!root.contains(NBT_KEY))return parsed; var raw=root.get(NBT_KEY);
        // Checks exact key counts, tag types, at most 3072 rows, round-tripping dimension and
        // amount encodings, enum names, valid() per reservation and unique ids; pinned ids are
        // read first.
        try{ if(!(raw instanceof CompoundTag data)||data.getAllKeys().size()!=2+(data.contains("protected")?1:0)+(data.contains("pendingReleases")?1:0)||!data.contains("version",Tag.TAG_INT)||data.getInt("version")!=1||!(data.get("reservations") instanceof ListTag list)||(!list.isEmpty()&&list.getElementType()!=Tag.TAG_COMPOUND)||list.size()>3072)throw invalid(); if(data.contains("protected"))parsed.readProtected(data.get("protected")); for(int i=0;i<list.size();i++){ var row=list.getCompound(i); if(row.getAllKeys().size()!=4||!row.hasUUID("id")||!row.contains("amount",Tag.TAG_COMPOUND)||!row.contains("phase",Tag.TAG_STRING)||!(row.get("allocations") instanceof ListTag allocations)||(!allocations.isEmpty()&&allocations.getElementType()!=Tag.TAG_COMPOUND)||allocations.size()>MAX_SOURCES)throw invalid(); var plans=new ArrayList<Allocation>(); for(int j=0;j<allocations.size();j++){ var a=allocations.getCompound(j); if(a.getAllKeys().size()!=7||!a.contains("kind",Tag.TAG_STRING)||!a.contains("dimension",Tag.TAG_STRING)||!a.contains("position",Tag.TAG_LONG)||!a.contains("sphere",Tag.TAG_STRING)||!a.hasUUID("account")||!a.contains("amount",Tag.TAG_COMPOUND)||!a.contains("step",Tag.TAG_STRING))throw invalid(); var dimension=ResourceLocation.parse(a.getString("dimension")); if(!dimension.toString().equals(a.getString("dimension")))throw invalid(); plans.add(new Allocation(new Source(Kind.valueOf(a.getString("kind")),dimension,a.getLong("position"),a.getString("sphere"),a.getUUID("account")),readAmount(a.getCompound("amount")),Step.valueOf(a.getString("step")))); } var r=new Reservation(row.getUUID("id"),readAmount(row.getCompound("amount")),Phase.valueOf(row.getString("phase")),plans); if(!valid(r)||parsed.reservations.putIfAbsent(r.id(),r)!=null)throw invalid(); }
            // Pending releases are read after the reservations they refer to; the caps live
            // operation keeps are then checked on the whole.
            if(data.contains("pendingReleases"))parsed.readPendingReleases(data.get("pendingReleases")); int pending=parsed.pendingCount(); if(pending>MAX_PENDING||parsed.unprotectedFinishedCount()>MAX_FINISHED||parsed.retainedRequestCount()>MAX_FINISHED)throw invalid();
        }catch(RuntimeException e){ parsed.reservations.clear(); parsed.protectedIds.clear(); parsed.pendingReleases.clear(); parsed.unreadable=raw.copy(); }
        return parsed;
    }
    private void readPendingReleases(Tag raw){
        if(!(raw instanceof ListTag release) || release.size()>MAX_FINISHED || (release.getElementType()!=Tag.TAG_COMPOUND && !(release.isEmpty() && release.getElementType()==Tag.TAG_END)))throw invalid();
        for(int i=0;i<release.size();i++){
            var row=release.getCompound(i); if(row.getAllKeys().size()!=2 || !row.hasUUID("id") || !validId(row.getUUID("id")) || !(row.get("accounts") instanceof ListTag accounts) || accounts.isEmpty() || accounts.size()>MAX_SOURCES || accounts.getElementType()!=Tag.TAG_COMPOUND)throw invalid();
            // The reservation must exist in a refunding or completing phase, or finished, and each
            // id may appear once.
            var id=row.getUUID("id"); var reservation=reservations.get(id); if(reservation==null || reservation.phase()!=Phase.COMPLETING && reservation.phase()!=Phase.COMPLETED && reservation.phase()!=Phase.REFUNDING && reservation.phase()!=Phase.REFUNDED || pendingReleases.containsKey(id))throw invalid();
            var retained=new LinkedHashSet<UUID>();
            for(int j=0;j<accounts.size();j++){
                var a=accounts.getCompound(j);
                if(a.getAllKeys().size()!=1 || !a.hasUUID("id") || !validId(a.getUUID("id")))throw invalid();
                var account=a.getUUID("id");
                // Each account appears once and must belong to an allocation whose step is neither
                // PLANNED nor SKIPPED.
                if(!retained.add(account) || reservation.allocations().stream().noneMatch(plan->plan.source().account().equals(account) && plan.step()!=Step.PLANNED && plan.step()!=Step.SKIPPED))throw invalid();
            }
            pendingReleases.put(id,retained);
        }
    }
    /**
     * Accepts only amount tags that re-encode to the identical tag.
     */
    private static CraftingQuantity readAmount(CompoundTag tag){ var value=CraftingQuantity.fromTag(tag); if(!tag.equals(value.toTag()))throw invalid(); return value; }
    private static boolean valid(Reservation r){
        if(!r.amount().isWholeNumber()||r.allocations().size()>MAX_SOURCES)return false; var sum=CraftingQuantity.zero(); var seen=new HashSet<UUID>();
        for(var plan:r.allocations()){
            if(plan.amount().isZero()||!seen.add(plan.source().account()))return false;
            // REFUNDING admits any step but COMPLETED because a refund can begin mid-debit, while
            // COMPLETING admits only DEBITED or COMPLETED since it starts from RESERVED.
            boolean ok = switch(r.phase()){ case PREPARED -> plan.step()==Step.PLANNED; case RESERVING -> plan.step()==Step.PLANNED || plan.step()==Step.DEBITING || plan.step()==Step.DEBITED; case RESERVED -> plan.step()==Step.DEBITED; case REFUNDING -> plan.step()!=Step.COMPLETED; case REFUNDED -> plan.step()==Step.REFUNDED || plan.step()==Step.SKIPPED; case COMPLETING -> plan.step()==Step.DEBITED || plan.step()==Step.COMPLETED; case COMPLETED -> plan.step()==Step.COMPLETED; };
            if(!ok)return false; sum=sum.add(plan.amount());
        }
        // An empty allocation list fits only a zero total.
        return sum.equals(r.amount());
    }
}
