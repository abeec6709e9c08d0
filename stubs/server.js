// Plain stand-in for the app's fleet backend and its location (map) server, for local runs and tests
// only; it is not the real service. socket.io (Engine.IO 3, as socket.io-client 1.x speaks) and HTTP
// share one port on 127.0.0.1 (env PORT, default 3000; 0 picks a free one); the first line printed is
// "PORT <n>". Data lives in memory; every answer is built from the request and what earlier requests
// stored. Test hooks: POST /_push {event, data, ack?, to?} emits a server event (to = userId, default
// every socket; ack waits for the client's acks; event _drop closes the connection), POST /_set merges settings
// (fleetById: per-fleet overrides, reject: {path: n} answers invalid_request n times, mute: [event] left
// unanswered), GET /_state dumps memory.
'use strict';
const http = require('http');
const crypto = require('crypto');
const zlib = require('zlib');
const Busboy = require('busboy');

const APP_REV = '4.6.4312';
const newId = () => crypto.randomBytes(12).toString('hex');
const round2 = n => Math.round(n * 100) / 100;
const omit = (o, ...keys) => Object.fromEntries(Object.entries(o || {}).filter(([k]) => !keys.includes(k)));
const pick = (o, keys) => Object.fromEntries(keys.filter(k => o[k] != null).map(k => [k, o[k]]));
const err = (status, code) => [status, { error: 'bad_request', code, message: code }];
const now = () => new Date().toISOString();

const settings = { currentRev: 'apptaxi_p_' + APP_REV, packageId: 'com.apptaxi.pax', whatIsNew: [], register: null, fleet: {} };
const db = { mapTokens: new Set(), users: {}, phones: {}, tokens: {}, books: {}, done: {}, receipts: {}, messages: {}, drivers: {}, files: {}, acks: [], mails: [], sos: [], lastUser: null };
const fleets = {};
let bookSeq = 100000;

// ---- fleet, fares, places ----
function fleet(id) {
    id = id || 'apptaxi';
    return Object.assign(fleets[id] || (fleets[id] = {
        fleetId: id, name: id.toUpperCase(), phone: '+10000000000', countryCode: 'US', currencyISO: 'USD', symbol: '$',
        unitDistance: 'km', format24Hour: true, tipActive: true, maximumBookAhead: 30, cancelFee: 2, SOSDefault: '911', zipCode: false,
        vehicleTypes: [{ name: 'Sedan', baseFare: 3, perKm: 1.2, perMinute: 0.3, seats: 4, color: '2e7d32' },
            { name: 'Van', baseFare: 5, perKm: 1.8, perMinute: 0.4, seats: 7, color: '1565c0' }],
        services: [{ _id: id + '-child-seat', serviceName: 'Child seat', fee: 2 }],
        topupValues: [10, 20, 50, 100],
    }), settings.fleet, (settings.fleetById || {})[id]);
}
const vehicle = (f, name) => f.vehicleTypes.find(v => v.name === name) || f.vehicleTypes[0];

// [lng, lat] from an app location: a geo array, {geo}, or {lat, lng}
function geo(x) {
    if (Array.isArray(x)) return x.length > 1 ? [Number(x[0]), Number(x[1])] : null;
    if (!x || typeof x !== 'object') return null;
    if (x.geo) return geo(x.geo);
    const lng = x.lng ?? x.lon ?? x.longitude, lat = x.lat ?? x.latitude;
    return lat != null && lng != null ? [Number(lng), Number(lat)] : null;
}
const ends = q => [geo(q.pickup || q.origin || q.from), geo(q.destination || q.to)];
// "lat,lng" from a query string
const latLng = s => { const [lat, lng] = String(s || '').split(',').map(Number); return s && isFinite(lat) && isFinite(lng) ? [lng, lat] : null; };
function km(a, b) {
    if (!a || !b) return 0;
    const r = Math.PI / 180, h = Math.sin((b[1] - a[1]) * r / 2) ** 2 + Math.cos(a[1] * r) * Math.cos(b[1] * r) * Math.sin((b[0] - a[0]) * r / 2) ** 2;
    return 12742 * Math.asin(Math.sqrt(h));
}
const minutes = d => Math.max(1, Math.round(d * 2));   // 30 km/h in town
function eta(f, v, a, b) {
    const d = km(a, b), m = minutes(d);
    return { vehicleType: v.name, etaFare: round2(v.baseFare + v.perKm * d + v.perMinute * m), currencyISO: f.currencyISO, currencySymbol: f.symbol, typeRate: 0, distance: round2(d), duration: m, unitDistance: f.unitDistance };
}
const cancelFee = (b, f) => (b.status === 1 || b.status === 2 ? f.cancelFee : 0);
const address = x => (x && typeof x === 'object' ? x.address : x) || '';

// every address the server has seen: favourite places and booking points
function knownPlaces() {
    const books = [...Object.values(db.books), ...Object.values(db.done)];
    return [...Object.values(db.users).flatMap(u => u.places), ...books.flatMap(b => [b.pickup, b.destination])].filter(p => geo(p) && p.address);
}
function placeAt(pt) {
    const near = knownPlaces().find(p => km(geo(p), pt) < 0.05);
    return near || { geo: pt, address: `${pt[1].toFixed(5)}, ${pt[0].toFixed(5)}` };
}
function search(text) {
    const t = String(text || '').toLowerCase(), seen = new Set();
    const found = knownPlaces().filter(p => p.address.toLowerCase().includes(t) && !seen.has(p.address) && seen.add(p.address));
    return found.length || !latLng(text) ? found : [placeAt(latLng(text))];
}
// Google's encoded polyline of [lng, lat] points
function polyline(pts) {
    let out = '';
    const prev = [0, 0];
    for (const p of pts) [p[1], p[0]].forEach((v, i) => {
        const n = Math.round(v * 1e5);
        let d = n - prev[i];
        prev[i] = n;
        d = d < 0 ? ~(d << 1) : d << 1;
        for (; d >= 0x20; d >>= 5) out += String.fromCharCode((0x20 | (d & 0x1f)) + 63);
        out += String.fromCharCode(d + 63);
    });
    return out;
}
function directions(q) {
    const pts = [latLng(q.origin), ...String(q.waypoints || '').split('|').filter(Boolean).map(latLng), latLng(q.destination)];
    if (pts.some(p => !p)) return { status: 'INVALID_REQUEST', routes: [] };
    const loc = p => ({ lat: p[1], lng: p[0] });
    const legs = pts.slice(1).map((b, i) => {
        const a = pts[i], d = km(a, b), m = minutes(d);
        const span = { distance: { value: Math.round(d * 1000), text: `${d.toFixed(1)} km` }, duration: { value: m * 60, text: `${m} mins` }, start_location: loc(a), end_location: loc(b) };
        return { ...span, start_address: placeAt(a).address, end_address: placeAt(b).address,
            steps: [{ ...span, polyline: { points: polyline([a, b]) }, travel_mode: (q.mode || 'driving').toUpperCase(), html_instructions: `Head to ${placeAt(b).address}` }] };
    });
    const lats = pts.map(p => p[1]), lngs = pts.map(p => p[0]);
    return { status: 'OK', geocoded_waypoints: [], routes: [{ summary: 'direct', legs, warnings: [], waypoint_order: [], overview_polyline: { points: polyline(pts) },
        bounds: { northeast: { lat: Math.max(...lats), lng: Math.max(...lngs) }, southwest: { lat: Math.min(...lats), lng: Math.min(...lngs) } } }] };
}

// a solid-colour PNG, for avatars, vehicle icons and banners
function png(hex, size = 64) {
    const chunk = (type, data) => {
        const body = Buffer.concat([Buffer.from(type), data]), out = Buffer.alloc(body.length + 8);
        out.writeUInt32BE(data.length, 0);
        body.copy(out, 4);
        out.writeUInt32BE(zlib.crc32(body), body.length + 4);
        return out;
    };
    const head = Buffer.alloc(13);
    head.writeUInt32BE(size, 0);
    head.writeUInt32BE(size, 4);
    head[8] = 8; head[9] = 2;
    const row = Buffer.concat([Buffer.alloc(1), Buffer.from(hex.repeat(size), 'hex')]);
    return Buffer.concat([Buffer.from('89504e470d0a1a0a', 'hex'), chunk('IHDR', head), chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(size).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
}

// ---- users ----
function account(q) {
    const key = `${q.phone.country}:${q.phone.number}`;
    let u = db.users[db.phones[key]];
    if (!u) {
        const userId = newId();
        u = db.users[userId] = { rev: 1, balance: 0, places: [], contacts: [], cards: [], promos: [], inbox: [], transactions: [], referralCode: 'R' + userId.slice(-6).toUpperCase(),
            info: { userId, phoneFormat: { country: String(q.phone.country), number: String(q.phone.number) }, firstName: '', lastName: '', email: '', avatar: '',
                locationMode: 0, editedProfile: false, verified: false, rank: 0, tips: 0, profile: { profileStatus: 0 } } };
        db.phones[key] = userId;
    }
    return u;
}
const mapToken = () => { const t = newId(); db.mapTokens.add(t); return t; };
const unread = u => u.inbox.filter(n => !n.read).length;
// then the fleet's extraPaymentMethods, when set (e.g. [{ type: 'gCash', isActive: true }], which tops up through the pay page)
const paymentMethods = (f, u) => [{ type: 'cash', isActive: true }, { type: 'credit', gateway: 'Local', isActive: true, requireName: true },
    { type: 'paxWallet', isActive: true, balance: u ? round2(u.balance) : 0, currencyISO: f.currencyISO }, ...(f.extraPaymentMethods || [])];
const about = (f, base) => ({ phone: f.phone, website: base, pax: { contentFrom: 'customized', termOfUse: `${base}/pages/terms?fleetId=${f.fleetId}`, policy: `${base}/pages/privacy?fleetId=${f.fleetId}` } });
const referral = f => ({ isActive: true, firstPackage: { passenger: { type: 'Amount', value: 5, currencyISO: f.currencyISO } } });
function userInfo(u, base) {
    const f = fleet(u.info.fleetId);
    return { ...u.info, credits: u.cards, referral: { ...referral(f), referralCode: u.referralCode }, referralHistory: u.referralHistory,
        corporateId: u.traveler ? u.traveler.passengerInfo.corporateId : '', corporateInfo: u.traveler && u.traveler.corporateInfo,
        fleetInfo: { fleetId: f.fleetId, name: f.name, phone: f.phone, unitDistance: f.unitDistance === 'km' ? 0 : 1, format24Hour: f.format24Hour, tipActive: f.tipActive,
            maximumBookAhead: f.maximumBookAhead, countryCode: f.countryCode, sosDefault: f.SOSDefault, showTrackLink: true, drvRating: true, carRating: true,
            generalSetting: { showPromo: true, sos: true, allowICImage: true, showCorporate: true, ...f.generalSetting },
            currencies: [{ iso: f.currencyISO, symbol: f.symbol }], paymentClearanceHouses: paymentMethods(f, u), tipDefaultValues: [10, 15, 20].map(value => ({ value })),
            tipPaymentMethod: f.tipActive ? { credit: true, paxWallet: true } : null,
            aboutSetting: about(f, base), walletSetting: { isActive: true, currencyISO: f.currencyISO } } };
}
const rvs = u => ({ user: { userInfo: u.rev, operation: 1, maskedPhoneNumber: 0, version: APP_REV }, fleet: { fleetId: u.info.fleetId, fleetInfo: 1 } });
const receipts = u => Object.values(db.receipts).filter(r => r.userId === u.info.userId).sort((a, b) => b.completedTime.localeCompare(a.completedTime));
const page = (list, q) => { const size = Number(q.size) || 20, from = Number(q.from ?? (q.page || 0) * size) || 0; return list.slice(from, from + size); };

// ---- bookings ----
function finish(b, cancelled, extra = {}) {
    const f = fleet(b.fleetId), v = vehicle(f, b.vehicleTypeRequest);
    const fare = cancelled ? cancelFee(b, f) : eta(f, v, geo(b.pickup), geo(b.destination)).etaFare;
    delete db.books[b.bookId];
    db.done[b.bookId] = Object.assign(b, { status: cancelled ? 6 : 5 });
    const tip = round2(fare * (Number(b.tip) || 0) / 100), driver = db.drivers[b.driverUserId] || {};
    // status is the ticket's (the list filters on it); transactionStatus names how it was paid (the app's paymentType 2 is a card) or how it ended
    return db.receipts[b.bookId] = { bookId: b.bookId, userId: b.userId, fleetId: b.fleetId, completedTime: now(), timeZoneDestination: 'UTC', currencyISOCharged: f.currencyISO, symbol: f.symbol,
        fare, subTotal: fare, tip, tax: 0, promo: 0, total: round2(fare + tip), totalCharged: round2(fare + tip), paymentType: b.paymentType, paymentStatus: 'full',
        status: cancelled ? 'canceled' : 'completed', transactionStatus: cancelled ? 'canceled' : b.paymentType === 2 ? 'card' : 'cash', canceller: cancelled ? 'passenger' : '', hideFare: false, tipActive: f.tipActive, remind: !cancelled,
        pickup: address(b.pickup), destination: address(b.destination), pickupAddressDetails: b.pickup && b.pickup.addressDetails,
        destinationAddressDetails: b.destination && b.destination.addressDetails, extraDestination: b.extraDestinations,
        driverName: [driver.driverFirstName, driver.driverLastName].filter(Boolean).join(' '), avatar: driver.driverAvatar, carTypeService: v.name, ...omit(extra, 'id', 'bookId') };
}
// what a server push changes in memory, so later answers agree with it
function track(event, data, to) {
    const bookId = typeof data === 'string' ? data : data && (data.bookId || (data.info && data.info.bookId));
    const b = db.books[bookId], users = to ? [db.users[to]].filter(Boolean) : Object.values(db.users);
    if (data && data.info && data.info.driverUserId) db.drivers[data.info.driverUserId] = { ...db.drivers[data.info.driverUserId], ...data.info };
    if (event === 'nb' && data.info && data.info.bookId) db.books[data.info.bookId] = { type: data.info.status === 4 ? 1 : 0, ...b, userId: to || (db.lastUser && db.lastUser.info.userId), ...data.info };
    else if (event === 'f3' && data.userId) db.drivers[data.userId] = { ...db.drivers[data.userId], lat: data.lat, lon: data.lon };
    else if (event === 'newInbox') users.forEach(u => u.inbox.unshift({ read: false, createdDate: now(), ...data }));   // the push carries the stored item's _id and contentId
    else if (event === 'chat' && bookId) (db.messages[bookId] = db.messages[bookId] || []).push({ time: String(Date.now()), status: 1, ...data, bookId: String(bookId) });
    else if (!b) return;
    else if (event === 'complete') finish(b, false, data);
    else if (event === 'cancel') finish(b, true, { canceller: 'operator', ...data });
    else if (event === 'pickup') b.status = 2;
    else if (event === 'drop') Object.assign(b, { status: 3 }, data.destination && { destination: data.destination });
    else if (event === 'accept' || event === 'confirmed') Object.assign(b, { status: 1 }, data.info);
    else if (typeof data === 'object') Object.assign(b, data.info, data.status != null && { status: data.status });
}
function near(u, q, base) {
    const f = fleet(q.fleetId || u.info.fleetId), at = geo(q.geo || q.pickup || q.location || q);
    if (!at) return { returnCode: 0 };
    const vehicleTypes = f.vehicleTypes.map((v, i) => ({ name: v.name, vehicleType: v.name, seats: v.seats, actualFare: false, image: `${base}/img/${v.color}.png`, eta: 3 + 2 * i,
        drivers: [1, -1].map(s => ({ userId: `${v.name}-${s}`, geo: [+(at[0] + s * 0.004 * (i + 1)).toFixed(6), +(at[1] + 0.003 * (i + 1)).toFixed(6)] })) }));
    return { returnCode: 1, result: { crossZone: false, currency: { iso: f.currencyISO, symbol: f.symbol },
        info: [f.fleetId, f.unitDistance, f.currencyISO, f.symbol, f.format24Hour, f.tipActive, f.maximumBookAhead, false], vehicleTypes } };
}
function card(u, q, old) {
    const digits = String(q.cardNumber || '').replace(/\D/g, '');
    if (!old && digits.length < 12) return { returnCode: 2, msg: 'card number invalid' };
    const brand = /^4/.test(digits) ? 'Visa' : /^5/.test(digits) ? 'MasterCard' : /^62/.test(digits) ? 'UnionPay' : 'Credit';
    const id = newId(), c = old || { cardId: id, localToken: id, crossToken: newId(), isDefault: !u.cards.length, type: 0, gateway: 'Local' };
    Object.assign(c, pick(q, ['cardHolder', 'expiredDate', 'postalCode', 'gateway']), digits && { cardMask: 'XXXXXXXXXXXX' + digits.slice(-4), cardType: brand });
    if (!old) u.cards.push(c);
    return { returnCode: 1, response: c };
}
const promoCode = q => String(q.promoCode || q.promotionCode || q.code || '').trim().toUpperCase();
function addPromo(u, q) {
    const code = promoCode(q);
    if (!/^[A-Z0-9]{3,}$/.test(code)) return { returnCode: 2 };
    if (u.promos.some(p => p.promotionCode === code)) return { returnCode: 9 };
    const f = fleet(u.info.fleetId), value = String(Number((code.match(/\d+$/) || ['5'])[0]));
    const promo = { _id: newId(), promotionCode: code, userId: u.info.userId, fleetId: f.fleetId, type: 'Amount', value,
        valueByCurrencies: [{ currencyISO: f.currencyISO, value }], validFrom: now(), validTo: new Date(Date.now() + 30 * 864e5).toISOString(), notes: '', applyVerifiedCustomers: false };
    u.promos.push(promo);
    return { returnCode: 1, response: promo, action: 'add' };
}
function updateDestination(u, q, extra) {
    const b = db.books[q.bookId];
    if (!b || b.userId !== u.info.userId) return { returnCode: 0 };
    if (extra) b.extraDestinations = q.extraDestination;
    else b.destination = omit(q, 'bookId', 'fleetId');
    return { returnCode: 1, bookId: b.bookId, info: { limitPOBDistance: true, validDOCountry: true, validDiffPUCountry: true } };
}

// ---- socket events: each handler's return value is emitted back under the same event name ----
const events = {
    register(s, q, base) {
        if (settings.register) return settings.register;
        if (!q.phone || !q.phone.number) return { returnCode: -1, msg: 'phone is required' };
        const known = db.users[db.phones[`${q.phone.country}:${q.phone.number}`]];   // a signed-in device logs in again without a code
        if (!q.verifyCode && !(known && q.ime && known.info.imei === q.ime)) return { returnCode: 2, msg: 'verify code needed' };
        const u = account(q);
        u.logins = (u.logins || 0) + 1;
        Object.assign(u.info, { fleetId: q.fleetId || u.info.fleetId, deviceToken: q.deviceToken, imei: q.ime });
        s.user = db.lastUser = u;
        return { returnCode: 1, info: userInfo(u, base), imagesUrl: base, mapUrl: base, trackUrl: `${base}/track/`, tokenMapProvider: mapToken(), rvsSetting: rvs(u),
            currentRev: settings.currentRev, packageId: settings.packageId, whatIsNew: settings.whatIsNew };
    },
    getUserInfo: (s, q, base) => userInfo(s.user, base),
    getLB(s) {
        const mine = Object.values(db.books).filter(b => b.userId === s.user.info.userId);
        return { returnCode: 1, booking: mine.filter(b => !b.type), reservation: mine.filter(b => b.type) };
    },
    ack: (s, id) => { db.acks.push(id); },
    listPromos: s => ({ returnCode: 1, list: s.user.promos }),
    checkPromotion: (s, q) => addPromo(s.user, q),
    checkPromotionCode(s, q) {
        const p = s.user.promos.find(p => p.promotionCode === promoCode(q));
        return p ? { returnCode: 1, response: p } : { returnCode: 2 };
    },
    getListCard: s => ({ returnCode: 1, cards: s.user.cards, paymentClearanceHouses: paymentMethods(fleet(s.user.info.fleetId), s.user) }),
    isShowZipCode: s => !!fleet(s.user.info.fleetId).zipCode,
    logout(s) { s.user = null; return { returnCode: 1 }; },
    re: (s, q, base) => near(s.user, q, base),
    getTokenMapProvider: () => ({ returnCode: 1, tokenMapProvider: mapToken() }),
    readInbox(s, q) {
        const n = s.user.inbox.find(n => n._id === q.id || n.id === q.id);
        if (n) n.read = true;
        return { returnCode: n ? 1 : 0 };
    },
    deleteListInbox(s, q) {
        const ids = [...(q.listInbox || []), ...(q.contentId || [])];
        s.user.inbox = s.user.inbox.filter(n => !ids.includes(n._id) && !ids.includes(n.contentId));
        return { returnCode: 1 };
    },
    subscribe: (s, q) => ({ returnCode: 1, userId: q.userId }),
    unSubscribe: (s, q) => ({ returnCode: 1, userId: q.userId }),
    search3rdLocation: (s, q) => search(q.str).map(p => ({ id: p.id || `geo:${geo(p)[1]},${geo(p)[0]}`, name: p.name || p.address, address: p.address, geo: geo(p) })),
    sendMailApp(s, q) {
        db.mails.push(q);
        return { returnCode: !q.bookId || db.receipts[q.bookId] ? 1 : 0 };
    },
    deleteListCreditToken(s, q) {
        const gone = (q.listCard || []).map(x => typeof x === 'object' ? x.localToken || x.token : x);
        s.user.cards = s.user.cards.filter(c => !gone.includes(c.localToken) && !gone.includes(c.crossToken));
        return { returnCode: 1 };
    },
    setCardDefault(s, q) {
        s.user.cards.forEach(c => { c.isDefault = [c.cardId, c.localToken, c.crossToken].includes(q.cardId); });
        return { returnCode: 1 };
    },
    createCreditToken: (s, q) => card(s.user, q),
    updateCreditToken(s, q) {
        const old = s.user.cards.find(c => [q.localToken, q.token, q.cardId].includes(c.localToken));
        return old ? card(s.user, q, old) : { returnCode: 0 };
    },
    editProfile(s, q, base) {
        if (q.email && !/^[^@\s]+@[^@\s]+\.\w+$/.test(q.email)) return { returnCode: 406, msg: 'email invalid' };
        Object.assign(s.user.info, omit(q, 'userId', 'fleetId', 'phone', 'phoneFormat'), { editedProfile: true });
        s.user.rev++;
        return { returnCode: 200, response: userInfo(s.user, base) };
    },
    rq(s, q) {
        if (!geo(q.pickup)) return { returnCode: 0, msg: 'pickup is required' };
        const later = q.pickUpTime && q.pickUpTime !== 'Now';
        const b = db.books[++bookSeq] = { ...q, bookId: String(bookSeq), userId: s.user.info.userId, fleetId: q.fleetId || s.user.info.fleetId,
            status: 0, type: later ? 1 : 0, pickUpTime: q.pickUpTime || 'Now', createdTime: now() };
        return { returnCode: 1, bookId: b.bookId, info: b };
    },
    getCancelAmount(s, q) {
        const b = db.books[q.bookId], f = fleet(q.fleetId || s.user.info.fleetId);
        return b ? { returnCode: 1, bookId: b.bookId, amount: cancelFee(b, f), currencyISO: f.currencyISO } : { returnCode: 0, bookId: q.bookId };
    },
    cancel(s, q) {
        const b = db.books[q.bookId], ok = !!b && b.userId === s.user.info.userId;
        if (ok) finish(b, true);
        s.emit('cancelResult', { returnCode: ok ? 1 : 0, bookId: String(q.bookId) });
    },
    getTrackingDrv(s, q) {
        const d = db.drivers[q.userId];
        return d && d.lat != null ? { returnCode: 1, cur: [d.lat, d.lon] } : { returnCode: 0 };
    },
    updateDestinationPsg: (s, q) => updateDestination(s.user, q, false),
    updateExtraDestinationPsg: (s, q) => updateDestination(s.user, q, true),
    getFleetInfo(s, q, base) {
        const f = fleet(q.fleetId), v = vehicle(f, q.vehicleType);
        return { returnCode: 1, response: { fleetId: f.fleetId, name: f.name, phone: f.phone, vehicleType: v.name, pricingType: q.pricingType, icon: `${base}/img/${v.color}.png` } };
    },
    editNoteBooking(s, q) {
        const b = db.books[q.bookId];
        if (b) b.note = q.note;
        return { returnCode: b ? 1 : 0, bookId: q.bookId, note: q.note };
    },
    sos(s, q) {
        db.sos.push({ ...q, userId: s.user.info.userId, time: now() });
        return { returnCode: 1, bookId: q.bookId };
    },
    getSOSPhoneNumber: s => ({ returnCode: 1, response: { phone: fleet(s.user.info.fleetId).SOSDefault } }),
    change_payment_method(s, q) {
        const b = db.books[q.bookId] || db.done[q.bookId];
        if (b) Object.assign(b, pick(q, ['paymentType', 'cardMask', 'cardType']));
        return { returnCode: b ? 1 : 0, bookId: q.bookId };
    },
    drvInfo(s, q) {
        const d = db.drivers[q.userId];
        return d ? { returnCode: 1, ...d, userId: q.userId, name: [d.driverFirstName, d.driverLastName].filter(Boolean).join(' '), phone: d.driverPhone, rating: Number(d.rating) || 0 } : { returnCode: 0 };
    },
    chat(s, q, base, ack) {
        const m = { id: q.id || q.chatId || q.messageId || newId(), bookId: String(q.bookId), message: q.message, sender: s.user.info.userId,
            receiver: q.driverUserId || q.receiver || q.userId, time: String(Date.now()), status: 1 };
        (db.messages[m.bookId] = db.messages[m.bookId] || []).push(m);
        if (typeof ack === 'function') ack(null, m);
    },
    updateShareLocation(s, q) {
        const b = db.books[q.bookId];
        if (b) b.isShareLocationByBook = !!q.shareLocation;
        return { returnCode: b ? 1 : 0, bookId: q.bookId, shareLocation: !!q.shareLocation };
    },
    f4(s, q) { s.user.location = q; return { returnCode: 1 }; },
    f5(s, q) { s.user.location = q; return { returnCode: 1 }; },
    switchProvider(s, q) {
        if (!q.fleetId || q.fleetId === q.switchFrom) return { returnCode: 0 };
        fleet(q.fleetId);
        s.user.info.fleetId = q.fleetId;
        s.user.rev++;
        return { returnCode: 1 };
    },
    airlineFlightSchedules(s, q) {
        const flight = `${q.airlineIcao || ''}${q.flightNumber || ''}`;
        if (!q.flightNumber) return { returnCode: 0, info: [] };
        // the pickup time ("yyyy-MM-dd HH:mm", else "Now") is read on the airport's clock and answered in UTC ISO, as the app parses times
        const wall = Date.parse(`${q.pickUpTime}`.replace(' ', 'T') + 'Z');
        const at = isNaN(wall) ? now() : new Date(2 * wall - Date.parse(new Date(wall).toLocaleString('en-US', { timeZone: q.timezone || 'UTC' }) + ' GMT')).toISOString();
        return { returnCode: 1, info: [{ flightNumber: flight, airlineIcao: q.airlineIcao, airportIcao: q.airportIcao, direction: q.direction, timezone: q.timezone, time: at }] };
    },
    remindRatingBooking(s) {
        const list = receipts(s.user).filter(r => r.remind && !r.ratingInfo);
        return { returnCode: 1, setting: { taxActive: false, tipActive: true, tollFeeActive: false, techFeeActive: false, airportActive: false, meetDriverActive: false },
            data: list, remindBookToRate: list.map(r => r.bookId) };
    },
};

// ---- HTTP: handler(body + query, ctx) returns a JSON body, [status, body], or null (empty 200) ----
function saveContact(u, q) {
    const phone = q.phone || {}, number = String(phone.number || '').replace(/\D/g, '');
    if (number.length < 6 || number.length > 15) return err(400, 'PhoneFormatInvalid');
    if (u.contacts.some(x => x._id !== q._id && x.phone.number === number && x.phone.country === phone.country)) return err(400, 'PhoneAlreadyExists');
    let c = q._id && u.contacts.find(x => x._id === q._id);
    if (q._id && !c) return err(404, 'ContactNotFound');
    if (!c) u.contacts.push(c = { _id: newId() });
    Object.assign(c, { phone: { country: phone.country, number }, name: q.name || '', autoAlert: !!q.autoAlert });
    return { returnCode: 200, response: c };
}
function savePlace(u, q) {
    const kind = String(q.type).toLowerCase(), special = ['home', 'work'].find(k => kind.includes(k));
    if (!special && !q.name) return err(400, 'NameIsRequired');
    if (special && u.places.some(p => p.id !== q.id && String(p.type).toLowerCase() === kind)) return err(400, special === 'home' ? 'HomeAlreadyExists' : 'WorkAlreadyExists');
    let p = q.id && u.places.find(p => p.id === q.id);
    if (q.id && !p) return err(404, 'PlaceNotFound');
    if (!p) u.places.push(p = { id: newId() });
    Object.assign(p, omit(q, 'geo'), { id: p.id }, geo(q) && { geo: geo(q) });   // a place typed without coordinates is kept without them
    return { returnCode: 200, response: p };
}
function topup(u, q, base) {
    const amount = Number(q.amount ?? q.value), f = fleet(u.info.fleetId);
    if (!(amount > 0)) return err(400, 'AmountInvalid');
    if (u.cards.some(c => c.localToken === q.token && /0002$/.test(c.cardMask))) return err(402, 'CardDeclined');   // the test card that declines
    const tx = { _id: newId(), type: q.type || 'credit', amount, currencyISO: q.currencyISO || q.currency || f.currencyISO, status: 'pending', createdDate: now() };
    tx.description = `Top-up by ${tx.type}`;
    u.transactions.unshift(tx);
    if (/credit|card/i.test(tx.type)) paid(u, tx);
    else Object.assign(tx, { url: `${base}/pay/${tx._id}`, returnUrl: `${base}/pay/${tx._id}/done` });
    return { returnCode: 200, response: { ...tx, balance: round2(u.balance) } };
}
function paid(u, tx) {
    u.balance = round2(u.balance + tx.amount);
    Object.assign(tx, { status: 'completed', newBalance: u.balance });
}
function upload(c, extra) {
    const f = c.files[0];
    return f ? { returnCode: 200, response: { url: c.base + f.url, ...extra } } : err(400, 'FileRequired');
}
const booking = id => db.books[id] || db.done[id];

const routes = {
    'POST /oauth/app/token'(q) {
        if (!q.grant_type) return [400, { error: 'unsupported_grant_type' }];
        const userId = q.phone ? db.phones[`${q.phone.country}:${q.phone.number}`] : null;
        if (q.phone && !userId) return [400, { error: 'invalid_grant', code: 'UserNotFound' }];
        const token = newId();
        db.tokens[token] = userId;
        return { access_token: token, token_type: 'Bearer', expires_in: 86400, refresh_token: newId(), userId };
    },
    'POST /api/fleet/info': (q, c) => /^[\w.-]{2,}$/.test(q.fleetId || '')
        ? { returnCode: 200, response: { countryCode: fleet(q.fleetId).countryCode, isActive: true, termAndPolicy: about(fleet(q.fleetId), c.base).pax } }
        : { returnCode: 404 },
    'POST /api/v3/emergency/get_contacts': (q, c) => ({ returnCode: 200, response: c.u.contacts }),
    'POST /api/v3/emergency/add_contact': (q, c) => saveContact(c.u, omit(q, '_id')),
    'POST /api/v3/emergency/update_contact': (q, c) => q._id ? saveContact(c.u, q) : err(400, 'ContactNotFound'),
    'POST /api/v3/emergency/remove_contact'(q, c) {
        const before = c.u.contacts.length;
        c.u.contacts = c.u.contacts.filter(x => x._id !== q._id);
        return before === c.u.contacts.length ? err(404, 'ContactNotFound') : { returnCode: 200 };
    },
    'POST /api/v3/emergency/send_sms': (q, c) => booking(q.bookId)
        ? { returnCode: 200, response: { bookId: q.bookId, sentTo: c.u.contacts.filter(x => x.autoAlert).map(x => x.phone) } } : err(404, 'BookingNotFound'),
    'POST /api/v3/favourite/get_places': (q, c) => ({ returnCode: 200, response: c.u.places }),
    'POST /api/v3/favourite/add_place': (q, c) => savePlace(c.u, omit(q, 'id')),
    'POST /api/v3/favourite/edit_place': (q, c) => q.id ? savePlace(c.u, q) : err(400, 'PlaceNotFound'),
    'POST /api/v3/favourite/remove_place'(q, c) {
        const before = c.u.places.length;
        c.u.places = c.u.places.filter(p => p.id !== q.id);
        return before === c.u.places.length ? err(404, 'PlaceNotFound') : { returnCode: 200, response: { id: q.id } };
    },
    'POST /api/v3/corporate/check_company_available': q => ({ returnCode: 200, response: { ...q, companyId: q.companyId || newId(), available: true } }),
    'POST /api/v3/corporate/register_traveler'(q, c) {
        const info = pick(q, ['corpId', 'corpDivision', 'costCentre', 'corpPO', 'managerName', 'managerEmail', 'title', 'department', 'name', 'companyId', 'assistantEmail']);
        c.u.traveler = { passengerInfo: { corporateId: q.corporateId || q.companyId || newId() }, corporateInfo: { ...info, status: 1 } };
        c.u.rev++;
        return { returnCode: 200, ...c.u.traveler };
    },
    'GET /api/v3/corporate/traveler': (q, c) => c.u.traveler ? { returnCode: 200, ...c.u.traveler } : err(404, 'TravelerNotFound'),
    'POST /api/v3/corporate/remove_traveler'(q, c) {
        delete c.u.traveler;
        c.u.rev++;
        return null;
    },
    'POST /api/v3/referral/apply_code'(q, c) {
        const ref = Object.values(db.users).find(x => x.referralCode === String(q.code || '').toUpperCase());
        if (!ref) return err(404, 'CodeNotFound');
        if (ref === c.u || c.u.referralHistory) return err(400, 'CodeAlreadyExists');
        c.u.referralHistory = { referralCode: ref.referralCode, referrerId: ref.info.userId, referrerName: ref.info.firstName, appliedDate: now() };
        return c.u.referralHistory;
    },
    'POST /api/checkUnionpayCard': q => ({ returnCode: 200, response: /^62/.test(String(q.cardNumber || '').replace(/\D/g, '')) }),
    'POST /api/v2/distance/geoLocations'(q) {
        const [a, b] = ends(q), d = km(a, b);
        return a && b ? { returnCode: 200, response: { distance: round2(d), duration: minutes(d), unitDistance: fleet(q.fleetId).unitDistance } } : err(400, 'LocationRequired');
    },
    'POST /api/v3/about/get_content': (q, c) => ({ returnCode: 200, response: about(fleet(q.fleetId || c.u.info.fleetId), c.base) }),
    'POST /api/v3/setting/get_additional_services': (q, c) => fleet(q.fleetId || c.u.info.fleetId).services,
    'POST /api/v3/setting/get_banner_ads': (q, c) => ['HOME', 'OTHER'].map((apply, i) => ({ _id: `${c.u.info.fleetId}-${apply}`, apply, activate: true,
        image: `${c.base}/img/${['ffb300', '8e24aa'][i]}.png`, url: `${c.base}/pages/about?fleetId=${c.u.info.fleetId}` })),
    'POST /api/v3/booking/get_info': q => booking(q.bookId) ? { returnCode: 200, response: booking(q.bookId) } : err(404, 'BookingNotFound'),
    'POST /api/v3/car_type/price_info'(q, c) {
        const f = fleet(q.fleetId || c.u.info.fleetId);
        return { returnCode: 200, response: (q.vehicleType ? [vehicle(f, q.vehicleType)] : f.vehicleTypes)
            .map(v => ({ vehicleType: v.name, currencyISO: f.currencyISO, baseFare: v.baseFare, perKm: v.perKm, perMinute: v.perMinute, unitDistance: f.unitDistance })) };
    },
    'POST /api/v3/eta/eta_fare_multi_cartype'(q, c) {
        const f = fleet(q.fleetId || c.u.info.fleetId), [a, b] = ends(q), names = [].concat(q.vehicleTypes || q.vehicleType || []);
        if (!a) return err(400, 'PickupRequired');
        return { returnCode: 200, response: f.vehicleTypes.filter(v => !names.length || names.includes(v.name)).map(v => eta(f, v, a, b)) };
    },
    'POST /api/v3/eta/eta_fare_with_booking'(q) {
        const b = db.books[q.bookId], f = b && fleet(b.fleetId);
        return b ? { returnCode: 200, actualFare: false, eta: { fare: eta(f, vehicle(f, b.vehicleTypeRequest), geo(b.pickup), geo(q.destination)) } } : err(404, 'BookingNotFound');
    },
    'POST /api/v3/payment/get_client_secret': q => ({ returnCode: 200, response: { clientSecret: `cs_${q.type || 'local'}_${newId()}` } }),
    'POST /api/v3/payment/get_outstanding_ticket': (q, c) => ({ returnCode: 200, response: receipts(c.u).filter(r => r.paymentStatus === 'pending') }),
    'POST /api/v3/payment/pay_outstanding'(q, c) {
        const list = receipts(c.u).filter(r => r.paymentStatus === 'pending');
        list.forEach(r => { r.paymentStatus = 'full'; });
        return { returnCode: 200, response: { bookIds: list.map(r => r.bookId), total: round2(list.reduce((t, r) => t + r.total, 0)) } };
    },
    'POST /api/v3/payment/get_ticket': q => db.receipts[q.bookId] ? { returnCode: 200, response: db.receipts[q.bookId] } : err(404, 'TicketNotFound'),
    'POST /api/v3/rating'(q) {
        const r = db.receipts[q.bookId];
        if (!r) return err(404, 'TicketNotFound');
        r.ratingInfo = omit(q, 'bookId');
        r.rating = Number(q.rating ?? q.ratingDriver ?? q.driverStars) || 0;
        return { returnCode: 200, response: { bookId: q.bookId, ...r.ratingInfo } };
    },
    'POST /api/rating/skip-remind'(q) {
        const r = db.receipts[q.bookId];
        if (!r) return err(404, 'TicketNotFound');
        r.remind = false;
        return null;
    },
    'POST /api/v3/booking/update_tip'(q) {
        const b = booking(q.bookId);
        if (!b) return err(404, 'BookingNotFound');
        b.tip = Number(q.tip) || 0;
        return { returnCode: 200, response: { bookId: q.bookId, tip: b.tip } };
    },
    'POST /api/v3/user/update_tips'(q, c) {
        c.u.info.tips = Number(q.tips) || 0;
        c.u.rev++;
        return { returnCode: 200, response: { tips: c.u.info.tips } };
    },
    'POST /api/v3/get_pax_wallet': (q, c) => ({ returnCode: 200, response: { currencyISO: q.currencyISO || q.currency || fleet(c.u.info.fleetId).currencyISO, value: round2(c.u.balance) } }),
    'POST /api/v3/topup_pax_wallet': (q, c) => topup(c.u, q, c.base),
    'GET /api/setting/default_value_topup': q => ({ returnCode: 200, passengerApp: fleet(q.fleetId).topupValues.map(value => ({ currencyISO: fleet(q.fleetId).currencyISO, value })) }),
    'GET /api/setting/socialmedia'(q, c) {
        const f = fleet(q.fleetId), code = c.user && c.user.referralCode;
        return { returnCode: 200, socialMedia: { sendReferFriendsSubject: `Ride with ${f.name}`, sendReferFriends: `Join ${f.name}${code ? ` with my code ${code}` : ''}: ${c.base}` } };
    },
    'GET /api/setting/getPaxGroupByAppName': (q, c) => Object.values(fleets).map(f => ({ fleetId: f.fleetId, name: f.name, appName: q.appName, logo: `${c.base}/img/37474f.png` })),
    'GET /api/v2/trackURL': (q, c) => ({ returnCode: 200, response: `${c.base}/track/` }),
    'GET /api/log_level': q => ({ returnCode: 200, response: { fleetId: q.fleetId, level: settings.logLevel || 'error' } }),
    'GET /api/v3/logchat': q => db.messages[q.bookId] || [],
    'POST /api/v3/user/upload_document'(q, c) {
        const r = upload(c, { name: q.name });
        if (r.response) { c.u.info.nationalIcImg = r.response.url; c.u.rev++; }
        return r;
    },
    'POST /api/v3/super-helper/upload': (q, c) => upload(c, { name: q.name }),
    'POST /api/v3/chat/upload': (q, c) => c.files.length ? c.files.map(f => f.url) : err(400, 'FileRequired'),   // relative: the app puts its image server before them
    'POST /api/v1/report/list-tickets-by-passenger-and-status'(q, c) {
        const all = receipts(c.u).filter(r => !q.status || [].concat(q.status).includes(r.status));
        return { returnCode: 200, list: page(all, q), total: all.length };
    },
    'POST /api/v1/report/get-inbox-app': (q, c) => ({ returnCode: 200, list: page(c.u.inbox, q), total: c.u.inbox.length }),
    'POST /api/v1/report/inbox-notification': (q, c) => ({ returnCode: 200, unread: unread(c.u) }),
    'GET /api/v1/object/InboxContent/*'(q, c) {
        const n = c.u.inbox.find(n => n.contentId === q.rest || n._id === q.rest);
        return n ? { returnCode: 200, ...n, content: n.content ?? n.body } : err(404, 'InboxNotFound');
    },
    'POST /api/v1/report/pax-transaction-history': (q, c) => ({ returnCode: 200, list: page(c.u.transactions, q), total: c.u.transactions.length }),
    // location server (mapUrl): MapProvider2 signs with the map token in Authorization
    'GET /api/direction': (q, c) => db.mapTokens.has(c.auth) ? directions(q) : { status: 'INVALID_TOKEN', routes: [] },
    // test hooks
    async 'POST /_push'(q) {
        if (!q.event) return err(400, 'EventRequired');
        const raw = q.data ?? {}, data = typeof raw === 'object' && !Array.isArray(raw) ? { id: newId(), ...(q.event === 'newInbox' && { _id: newId(), contentId: newId() }), ...raw } : raw;
        track(q.event, data, q.to);
        const targets = Object.values(io.sockets.sockets).filter(s => !q.to || (s.user && s.user.info.userId === q.to));
        // _drop: data.server = a server disconnect; else the connection breaks (as a network drop), which the client reconnects after
        const cut = s => (s.conn.transport.socket && s.conn.transport.socket.terminate ? s.conn.transport.socket.terminate() : s.conn.close());
        if (q.event === '_drop') return targets.forEach(s => (raw.server ? s.disconnect(true) : cut(s))), { returnCode: 200, delivered: targets.length };
        const acks = await Promise.all(targets.map(s => new Promise(done => {
            if (!q.ack) { s.emit(q.event, data); return done(null); }
            const timer = setTimeout(() => done(null), Number(q.timeout) || 5000);
            s.emit(q.event, data, (...a) => { clearTimeout(timer); done(a.length > 1 ? a : a[0]); });
        })));
        return { returnCode: 200, delivered: targets.length, data, ...(q.ack && { acks }) };
    },
    'POST /_set': q => ({ returnCode: 200, settings: Object.assign(settings, q) }),
    'GET /_state': () => ({ settings, fleets, ...omit(db, 'files'), mapTokens: [...db.mapTokens] }),
};

// plain pages and files: uploads, generated images, content pages, the third-party pay page
function serveStatic(req, res, path, query) {
    const send = (type, body) => res.writeHead(200, { 'Content-Type': type }).end(body);
    let m;
    if ((m = path.match(/^\/uploads\/(.+)$/)) && db.files[m[1]]) return send(db.files[m[1]].type, db.files[m[1]].data), true;
    if ((m = path.match(/^\/img\/([0-9a-f]{6})\.png$/i))) return send('image/png', png(m[1])), true;
    if ((m = path.match(/^\/pages\/(\w+)$/))) return send('text/html', `<html><body><h1>${fleet(query.fleetId).name}: ${m[1]}</h1></body></html>`), true;
    if ((m = path.match(/^\/track\/(.*)$/))) {
        const b = booking(m[1]);
        return send('text/html', `<html><body><h1>Booking ${m[1]}</h1><p>${b ? `status ${b.status}, from ${address(b.pickup)} to ${address(b.destination)}` : 'not found'}</p></body></html>`), true;
    }
    if ((m = path.match(/^\/pay\/(\w+)(\/done)?$/))) {
        const u = Object.values(db.users).find(u => u.transactions.some(t => t._id === m[1])), tx = u && u.transactions.find(t => t._id === m[1]);
        if (tx && tx.status === 'pending' && !m[2]) {
            paid(u, tx);
            Object.values(io.sockets.sockets).filter(s => s.user === u)
                .forEach(s => s.emit('topupSuccessful', { id: newId(), transactionId: tx._id, amount: tx.amount, currencyISO: tx.currencyISO, balance: u.balance }));
            return res.writeHead(302, { Location: tx.returnUrl }).end(), true;
        }
        return send('text/html', `<html><body><h1>${tx ? `Top-up ${tx.status}` : 'Unknown payment'}</h1></body></html>`), true;
    }
    return false;
}

function readBody(req) {
    return new Promise((resolve, reject) => {
        if (/multipart\/form-data/.test(req.headers['content-type'] || '')) {
            const fields = {}, files = [], bb = Busboy({ headers: req.headers });
            bb.on('field', (k, v) => { fields[k] = v; });
            bb.on('file', (field, stream, info) => {
                const parts = [];
                stream.on('data', d => parts.push(d));
                stream.on('end', () => {
                    const name = `${newId()}-${String(info.filename || field).replace(/[^\w.-]/g, '_')}`;
                    db.files[name] = { type: info.mimeType, data: Buffer.concat(parts) };
                    files.push({ field, url: `/uploads/${name}`, size: db.files[name].data.length });
                });
            });
            bb.on('close', () => resolve({ body: fields, files }));
            bb.on('error', reject);
            return req.pipe(bb);
        }
        let text = '';
        req.setEncoding('utf8');
        req.on('data', c => { text += c; });
        req.on('end', () => { try { resolve({ body: text.trim() ? JSON.parse(text) : {}, files: [] }); } catch (e) { reject(e); } });
    });
}

const server = http.createServer(async (req, res) => {
    const json = (status, obj) => {
        const body = obj == null ? '' : JSON.stringify(obj);
        res.writeHead(status, { 'Content-Type': 'application/json' }).end(body);
    };
    try {
        const url = new URL(req.url, 'http://stand-in'), path = url.pathname.replace(/\/+$/, '') || '/', query = Object.fromEntries(url.searchParams);
        if (req.method === 'GET' && serveStatic(req, res, path, query)) return;
        let key = `${req.method} ${path}`;
        const prefix = Object.keys(routes).find(k => k.endsWith('/*') && key.startsWith(k.slice(0, -1)));
        if (!routes[key] && prefix) { query.rest = decodeURIComponent(key.slice(prefix.length - 1)); key = prefix; }
        if (!routes[key]) return json(404, { error: 'not_found', code: 'NotFound', message: key });
        if (settings.reject && settings.reject[path] > 0 && settings.reject[path]--) return json(401, { error: 'invalid_request', code: 'InvalidToken' });   // an expired token, n times
        const { body, files } = await readBody(req);
        const q = { ...query, ...(Array.isArray(body) ? {} : body) };
        const bearer = (req.headers.authorization || '').match(/^Bearer\s+(\S+)/i);
        if (bearer && !(bearer[1] in db.tokens) && !path.startsWith('/oauth')) return json(401, { error: 'invalid_request', code: 'InvalidToken' });
        const user = db.users[bearer ? db.tokens[bearer[1]] : q.userId || (q.criteria && q.criteria.userId)] || db.lastUser;
        const ctx = {
            base: `http://${req.headers.host}`, files, user, auth: req.headers.authorization,
            get u() { if (!user) throw [401, { error: 'unauthorized', code: 'NotSignedIn' }]; return user; },
        };
        const out = await routes[key](q, ctx);
        return Array.isArray(out) && typeof out[0] === 'number' ? json(out[0], out[1]) : json(200, out);
    } catch (e) {
        if (Array.isArray(e)) return json(e[0], e[1]);
        return json(e instanceof SyntaxError ? 400 : 500, { error: 'server_error', code: e instanceof SyntaxError ? 'BadJson' : 'ServerError', message: String(e) });
    }
});

const io = require('socket.io')(server);
io.on('connection', s => {
    const base = `http://${s.handshake.headers.host}`;
    for (const [name, handler] of Object.entries(events)) {
        s.on(name, (payload, ack) => {
            const q = payload && typeof payload === 'object' ? omit(payload, 'x-request-id') : payload;
            if ((settings.mute || []).includes(name)) return;   // left unanswered, to time out
            if (!s.user && !['register', 'ack'].includes(name)) return s.emit(name, { returnCode: -1, msg: 'not signed in' });
            const out = handler(s, q, base, ack);
            if (out !== undefined) s.emit(name, out);
        });
    }
});

server.listen(Number(process.env.PORT ?? 3000), '127.0.0.1', () => console.log(`PORT ${server.address().port}`));
